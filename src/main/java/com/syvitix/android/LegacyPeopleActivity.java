/*
 * Builds a screen in code that lists users from the server thirty at a time, filtered by a text
 * query and one of four modes. From that list the user can send, cancel, accept or decline friend
 * requests. load runs the list request on a background thread and posts the result to the UI
 * thread, where a generation counter discards responses from older requests. act sends a
 * friend-request method the same way and reloads the current page on success. call performs every
 * request as a form POST that carries the access token.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches users and manages friend requests through the configured server.
 * The user's existing token is taken from Global.
 */
public final class LegacyPeopleActivity extends Activity {
	private EditText query;
	private Button search, previous, next;
	private Spinner filter;
	private TextView status;
	private LinearLayout rows;
	/**
	 * True while a load or a friend action is running. act ignores clicks during that time, while
	 * load always starts and relies on generation instead.
	 */
	private boolean busy;
	/**
	 * offset is the index of the first user on the current page and moves in steps of 30.
	 * generation grows with each load, so only the newest response is shown.
	 */
	private int offset, generation;
	/**
	 * Indexed by the spinner position, so this order must match the order of the adapter labels
	 * below.
	 */
	private final String[] modes = {"all", "incoming", "outgoing", "friends"};

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(12), dp(10), dp(12), dp(8));
		root.setBackgroundColor(Color.rgb(22, 30, 42));
		TextView title = new TextView(this); title.setText("Пользователи и друзья"); title.setTextColor(Color.WHITE); title.setTextSize(21); root.addView(title);
		query = new EditText(this); query.setId(0x7e030001); query.setSingleLine(true); query.setHint("Имя или логин");
		search = new Button(this); search.setId(0x7e030005); search.setText("Найти");
		LinearLayout top = new LinearLayout(this); top.addView(query, new LinearLayout.LayoutParams(0, dp(44), 1)); top.addView(search, new LinearLayout.LayoutParams(dp(76), dp(44))); root.addView(top);
		filter = new Spinner(this); filter.setId(0x7e030002); ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Все пользователи", "Входящие заявки", "Исходящие заявки", "Друзья"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); filter.setAdapter(adapter); root.addView(filter);
		status = new TextView(this); status.setId(0x7e030003); status.setTextColor(Color.LTGRAY); root.addView(status);
		ScrollView scroll = new ScrollView(this); rows = new LinearLayout(this); rows.setId(0x7e030004); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout paging = new LinearLayout(this); previous = new Button(this); previous.setId(0x7e030007); previous.setText("Назад"); next = new Button(this); next.setId(0x7e030006); next.setText("Далее");
		// Giving the root focus keeps the query field from taking focus at start; together with
		// the hidden soft-input state, this keeps the keyboard closed.
		paging.addView(previous, new LinearLayout.LayoutParams(0, dp(40), 1)); paging.addView(next, new LinearLayout.LayoutParams(0, dp(40), 1)); root.addView(paging); root.setFocusableInTouchMode(true); setContentView(root); root.requestFocus();

		search.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { offset = 0; load(); } });
		previous.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { offset = Math.max(0, offset - 30); load(); } });
		next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { offset += 30; load(); } });
		// If the spinner reports its initial selection, this load supersedes the one started from
		// onCreate.
		filter.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() { public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) { offset = 0; load(); } public void onNothingSelected(android.widget.AdapterView<?> p) {} });
		load();
	}

	/**
	 * Converts dp to pixels, rounding to nearest. For example, 12 at density 1.5 gives 12*1.5+0.5
	 * = 18.5, which truncates to 18.
	 */
	private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
	/**
	 * Next stays disabled even when loading ends; only a successful load re-enables it from
	 * has_more. Previous needs offset above 0.
	 */
	private void loading(boolean value) { busy = value; search.setEnabled(!value); previous.setEnabled(!value && offset > 0); next.setEnabled(false); }

	private void load() {
		final int ticket = ++generation;
		final String text = query.getText().toString().trim();
		final String mode = modes[filter.getSelectedItemPosition()];
		// Query, mode and offset are captured before the thread starts, so later clicks cannot
		// change what this request asks for or the page number it reports.
		final int start = offset; loading(true); status.setText("Загрузка пользователей…");
		new Thread(new Runnable() { public void run() {
			// Exception messages from call are user-facing text; a null message makes the UI show
			// the generic connection error.
			JSONObject data = null; String message = null; try { data = call("platform.people", "q", text, "mode", mode, "offset", String.valueOf(start), "count", "30").getJSONObject("response"); } catch (Exception e) { message = e.getMessage(); }
			// On the UI thread a stale ticket returns before loading(false), which leaves the
			// newer request's busy state alone. A failure keeps the old rows and shows the error.
			// A success replaces the rows, and the page shown is start/30+1, e.g. start 60 gives
			// page 3.
			final JSONObject result = data; final String error = message;
			// Results of a superseded request are dropped.
			runOnUiThread(new Runnable() { public void run() { if (isFinishing() || ticket != generation) return; loading(false); if (result == null) { status.setText(error == null ? "Ошибка подключения. Нажмите «Обновить»." : error); return; } rows.removeAllViews(); JSONArray items = result.optJSONArray("items"); int total = result.optInt("total"); status.setText(total == 0 ? "Пользователи не найдены." : "Найдено: " + total + " · Страница " + (start / 30 + 1)); if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject person = items.optJSONObject(i); if (person != null) addPerson(person); } next.setEnabled(result.optBoolean("has_more")); } });
		} }, "MeldaTiaPeople").start();
	}

	private void addPerson(final JSONObject person) {
		// friend_status picks the texts and actions. A value of 1 offers cancelling via
		// friends.delete, and 2 offers accepting via friends.add plus a decline button. A value of
		// 3 disables the button, and any other value, including a missing one read as 0, offers
		// friends.add.
		final int uid = person.optInt("uid"); final int state = person.optInt("friend_status");
		LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(8), dp(12), dp(8), dp(12));
		TextView name = new TextView(this); name.setText((person.optString("first_name") + " " + person.optString("last_name")).trim()); name.setTextColor(Color.WHITE); name.setTextSize(18); card.addView(name);
		// Tapping the name opens WallActivity by class name, with the user's uid as wall_id.
		name.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Intent intent = new Intent(); intent.setClassName(getPackageName(), "com.syvitix.android.WallActivity"); intent.putExtra("wall_id", uid); startActivity(intent); } });
		TextView details = new TextView(this); details.setTextColor(Color.LTGRAY); details.setText(state == 1 ? "Ваша заявка отправлена" : state == 2 ? "Хочет добавить вас в друзья" : state == 3 ? "Уже в друзьях" : "Можно отправить заявку в друзья"); card.addView(details);
		final Button action = new Button(this); action.setTag(uid); action.setText(state == 1 ? "Отменить заявку" : state == 2 ? "Принять заявку" : state == 3 ? "В друзьях" : "Добавить в друзья"); action.setEnabled(state != 3); card.addView(action);
		final String method = state == 1 ? "friends.delete" : "friends.add";
		action.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act(method, uid); } });
		if (state == 2) { Button decline = new Button(this); decline.setText("Отклонить заявку"); decline.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act("friends.delete", uid); } }); card.addView(decline); }
		rows.addView(card, new LinearLayout.LayoutParams(-1, -2));
	}

	/**
	 * Does nothing while busy. On success, load refreshes the same page with the current filters
	 * so the new friend_status shows; on failure the rows stay and the message is shown.
	 */
	private void act(final String method, final int uid) { if (busy) return; loading(true); status.setText("Отправка…"); new Thread(new Runnable() { public void run() { String message = null; try { call(method, "uid", String.valueOf(uid)); } catch (Exception e) { message = e.getMessage(); } final String result = message; runOnUiThread(new Runnable() { public void run() { if (isFinishing()) return; loading(false); if (result != null) status.setText(result); else load(); } }); } }, "MeldaTiaFriendRequest").start(); }

	private JSONObject call(String method, String... pairs) throws Exception {
		// The token is read reflectively from the public static field accessToken of Global; a
		// missing class or field throws, and the request ends like any other failure.
		String token = (String)Class.forName("com.syvitix.android.Global").getField("accessToken").get(null);
		if (token == null || token.length() == 0) throw new Exception("Сначала войдите в аккаунт.");
		// pairs alternates names and values, so it must have even length; an odd count throws on
		// the missing value.
		ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>(); fields.add(new BasicNameValuePair("access_token", token)); for (int i = 0; i < pairs.length; i += 2) fields.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		HttpPost post = new HttpPost(ServerConfig.getBaseUrl(this) + "/method/" + method);
		// Any failure aborts the POST to release its connection and then rethrows the same
		// exception.
		try {
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8")); HttpResponse response = LegacyHttpClient.create(this).execute(post); String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) throw new Exception("Сервер недоступен. Попробуйте ещё раз.");
			// Every parsed response is passed to LegacyBanActivity.inspect before the error object
			// is checked, and an error's error_msg becomes the exception message.
			JSONObject json = new JSONObject(body); LegacyBanActivity.inspect(this, json); JSONObject error = json.optJSONObject("error");
			if (error != null) throw new Exception(error.optString("error_msg", "Не удалось выполнить запрос."));
			return json;
		} catch (Exception e) { post.abort(); throw e; }
	}
}
