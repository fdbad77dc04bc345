/*
 * Queues file uploads (wall, album, message and profile photos, video, audio and documents) and
 * runs them one at a time on a background thread inside an Android service. onStartCommand turns
 * each intent into UploadTask objects on a static queue and starts the worker. run drains that
 * queue, and processTask moves each task through fixed stages: getUploadServer fetches an upload
 * URL, doUpload streams the file through UploadEntity, saveAfterUpload registers the result
 * through the API, and post publishes or finishes it. Progress, success and failure are shown as
 * notifications, and failed tasks wait in failedTasks until a RETRY intent re-queues them. cancel
 * and setCallbackForFile find tasks by their file string and may run on other threads, so
 * currentTask, currentRequest and needCancelCurrent are shared between callers and the worker.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.android.APIRequest.APIHandler;
import com.syvitix.android.cache.UserWallCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The service is its own Runnable, so the worker thread started in startThread runs this
 * instance's run method and shares its fields.
 */
public class UploaderService extends Service implements Runnable {

	/**
	 * Each kind of notification has its own id, so the progress notification can be cancelled
	 * without touching the done or failure ones, and a new done notification replaces the previous
	 * one.
	 */
	private static final int ID_NOTIFICATION_PROGRESS = 323;
	private static final int ID_NOTIFICATION_DONE = 324;
	private static final int ID_NOTIFICATION_FAIL = 325;

	/**
	 * The POST in flight, kept so that cancel or the error path in doUpload can abort it; it is
	 * null outside an upload.
	 */
	private HttpPost currentRequest;
	/**
	 * showProgress creates notification and uploadView for each task, and updateProgress updates
	 * these same objects, so it relies on showProgress having run first.
	 */
	private Notification notification;
	private RemoteViews uploadView;
	/**
	 * True while a worker thread exists; startThread and the end of run change it under the same
	 * lock on this service.
	 */
	private boolean running = false;

	/**
	 * Static, so queued and failed tasks outlive a single service instance; Vector calls are
	 * synchronized individually, and loops over taskQueue also lock it.
	 */
	private static Vector<UploadTask> taskQueue = new Vector<UploadTask>();
	private static Vector<UploadTask> failedTasks = new Vector<UploadTask>();
	/**
	 * Set on every start command and cleared when the worker exits, so other code can reach the
	 * running service.
	 */
	public static UploaderService currentInstance;
	/**
	 * Counts tasks processed in the current run, successful or not; it feeds the "n/m" counter and
	 * the plural text in showDone and is reset when the worker stops.
	 */
	private int nDone = 0;
	/**
	 * Set when a task is queued during a run, so the next updateProgress rewrites the counter with
	 * the larger total.
	 */
	private boolean needUpdateNumber = false;

	/**
	 * The type selects the API methods in getUploadServer, saveAfterUpload and post, and the form
	 * field name in doUpload.
	 */
	public static final int TYPE_WALL_PHOTO = 0;
	public static final int TYPE_ALBUM_PHOTO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_DOCUMENT = 4;
	public static final int TYPE_MESSAGE_PHOTO = 5;
	public static final int TYPE_PROFILE_PHOTO = 6;

	/**
	 * processTask only moves a task forward through these states, and a failed task keeps its
	 * state, so a retry resumes at the step that failed instead of repeating earlier ones.
	 */
	private static final int TASK_STATE_NEW = 0;
	private static final int TASK_STATE_UPLOADING = 1;
	private static final int TASK_STATE_SAVING = 2;
	private static final int TASK_STATE_FINISHING = 3;
	private static final int TASK_STATE_DONE = 4;

	/**
	 * The top-level task being processed; sub-tasks never replace it, so progress and callbacks
	 * during a multi-attachment upload go to the parent.
	 */
	private UploadTask currentTask = null;
	/**
	 * Set by cancel on another thread; when a step then fails, processTask skips uploadFailed and
	 * clears the flag.
	 */
	private boolean needCancelCurrent = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Forwards the older start entry point so both paths share the same intent handling.
	 */
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		currentInstance = this;
		// RETRY comes from the failure notification: its notification is removed and every failed
		// task goes back on the queue.
		if ("RETRY".equals(intent.getAction())) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(ID_NOTIFICATION_FAIL);
			retryAll();
			return 2;
		}
		// NOTHING comes from tapping the progress or done notification; it only stops the service
		// when no worker is running.
		if ("NOTHING".equals(intent.getAction())) {
			if (!running)
				stopSelf();
			return 2;
		}
		// An ACTION_SEND intent returns without queuing anything.
		if (android.content.Intent.ACTION_SEND.equals(intent.getAction())) {
			return 2;
		} else if (intent.hasExtra("multiattach")) {
			// A multi-attachment upload becomes one parent task with a sub-task per file; the
			// parent has no file, so cancel and setCallbackForFile never match it by name.
			UploadTask task = new UploadTask();
			String[] files = intent.getStringArrayExtra("files");
			int[] types = intent.getIntArrayExtra("types");
			task.requestParams = (HashMap<String, String>) intent
					.getSerializableExtra("req_params");
			task.sub = new Vector<UploadTask>();
			task.attachments = (HashMap<String, Attachment>) intent
					.getSerializableExtra("attachments");
			// files and types are read as parallel arrays with the same index, and every sub-task
			// gets the parent's requestParams map itself, so values saveAfterUpload puts into a
			// sub's params land in the parent's map.
			for (int i = 0; i < files.length; i++) {
				UploadTask st = new UploadTask();
				st.file = files[i];
				st.type = types[i];
				st.requestParams = task.requestParams;
				task.sub.add(st);
			}
			taskQueue.add(task);
		} else if (intent.hasExtra("files")) {
			ArrayList<Parcelable> files = intent
					.getParcelableArrayListExtra("files");
			for (Parcelable fn : files) {
				UploadTask task = new UploadTask();
				if (intent.hasExtra("info"))
					task.info = intent.getStringExtra("info");
				task.file = fn.toString();
				task.type = intent.getIntExtra("type", 0);
				task.requestParams = (HashMap<String, String>) intent
						.getSerializableExtra("req_params");
				taskQueue.add(task);
			}
		} else {
			// A single file given as the "file" string extra.
			UploadTask task = new UploadTask();
			if (intent.hasExtra("info"))
				task.info = intent.getStringExtra("info");
			task.file = intent.getStringExtra("file");
			task.type = intent.getIntExtra("type", 0);
			task.requestParams = (HashMap<String, String>) intent
					.getSerializableExtra("req_params");
			taskQueue.add(task);
		}
		// The toast reads the intent's own "type" extra, defaulting to 0, and is skipped for
		// message photos; its text depends on whether a worker is already running.
		if (intent.getIntExtra("type", 0) != TYPE_MESSAGE_PHOTO)
			Toast.makeText(
					this,
					running ? R.string.upload_enqueued : R.string.upload_started,
					0).show();
		if (running)
			needUpdateNumber = true;

		// If a worker is already running this does nothing, and that worker takes the new task
		// from the queue.
		startThread();

		return 2;
	}

	/**
	 * Attaches a callback to the current task if its file matches, otherwise to the first queued
	 * task with the same file string; if nothing matches, the callback is dropped.
	 */
	public void setCallbackForFile(String fileURI, UploadCallback callback) {
		if (currentTask != null && currentTask.file != null && currentTask.file.equals(fileURI)) {
			currentTask.callback = callback;
		} else {
			synchronized (taskQueue) {
				for (UploadTask ut : taskQueue) {
					if (ut != null && ut.file != null && ut.file.equals(fileURI)) {
						ut.callback = callback;
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the same lock as the exit check in run, so deciding whether a worker exists and
	 * starting one cannot interleave with the worker shutting down.
	 */
	private synchronized void startThread() {
		if (running)
			return;
		running = true;
		new Thread(this).start();
	}

	@Override
	public void run() {
		Log.i("vk", "UploaderService started");
		running = true;
		while (taskQueue.size() > 0) {
			UploadTask ut = taskQueue.remove(0);
			processTask(ut, false);
			// Counts every processed task, including failed ones.
			nDone++;
			if (taskQueue.size() == 0) {
				// give tasks enqueued right after the last one a chance to be picked up
				try {
					Thread.sleep(1000);
				} catch (Exception x) {
				}
			}
		}
		// A task queued after the loop ended but before running was cleared would see running as
		// true and start no thread; checking again under the lock catches that and starts a new
		// worker.
		synchronized (this) {
			running = false;
			if (taskQueue.size() > 0) {
				startThread();
				return;
			}
		}
		// Once the queue is empty, the counter and currentInstance are reset along with stopping
		// the service.
		stopSelf();
		nDone = 0;
		Log.i("vk", "UploaderService stopped");
		currentInstance = null;
	}

	/**
	 * Sets the notification's bar to loaded of total and reposts it under the progress id so it
	 * updates in place; with nDone 2 and 3 tasks queued the counter reads "3/6", counting done,
	 * current and queued tasks.
	 */
	private void updateProgress(int loaded, int total, boolean indeterminate) {
		String s = "UploaderService: progress = " + loaded + "/" + total
				+ " [ " + (int) ((float) loaded / total * 100) + "% ]";
		uploadView.setProgressBar(R.id.notify_progress, total, loaded,
				indeterminate);
		if (needUpdateNumber) {
			uploadView.setTextViewText(
					R.id.notify_num,
					String.valueOf(nDone + 1) + "/"
							+ (nDone + taskQueue.size() + 1));
			needUpdateNumber = false;
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		LegacyNotifications.notify(mNotificationManager, ID_NOTIFICATION_PROGRESS,
				notification);
	}

	/**
	 * Runs one task through its stages and returns true on success; it calls itself with isSub
	 * true for each part of a multi-attachment task, and every failed stage reports through
	 * uploadFailed(currentTask), the top-level task, unless the failure came from a cancel.
	 */
	private boolean processTask(UploadTask ut, boolean isSub) {

		// Only top-level tasks reset the cancel flag and become currentTask, so sub-tasks share
		// the parent's cancel state.
		if (!isSub) {
			needCancelCurrent = false;
			currentTask = ut;
		}

		if (ut.sub != null) {
			Log.i("vk", "UploaderService: multiattach upload");
			for (UploadTask u : ut.sub) {
				Log.i("vk", "UploaderService: uploading subTask = " + u.file);
				// A sub-task whose file string starts with "A" is already-uploaded media: the rest
				// of the string becomes its media id, for example "Axyz" gives "xyz", and nothing
				// is uploaded.
				if (u.file.startsWith("A")) {
					u.mediaIdString = u.file.substring(1);
					continue;
				}
				// A failing sub-task has already reported the failure, so the parent only stops
				// and returns false here.
				if (!processTask(u, true))
					return false;
			}
			// The parent's post runs once, after every sub-task has its media id, and publishes
			// them together.
			if (post(ut)) {
				ut.state = TASK_STATE_DONE;
				showDone(ut);
				Log.i("vk", "UploaderService: multiattach upload OK!");
				return true;
			} else {
				if (!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent = false;
				return false;
			}
		}
		// Message photos get no notification and report progress only through their callback.
		if (ut.type != TYPE_MESSAGE_PHOTO)
			showProgress(ut.type);

		Log.i("vk", "UploaderService: taskState = NEW");
		// Documents are never resized; for other types resizeImageIfNeeded only rewrites files
		// whose decoded bounds exceed its limits.
		if (ut.type != TYPE_DOCUMENT)
			resizeImageIfNeeded(ut);
		// Each stage runs only if the task is still in that stage's state, which is what lets a
		// retried task skip stages it already finished.
		if (ut.state == TASK_STATE_NEW) {
			if (!getUploadServer(ut)) {
				if (!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent = false;
				return false;
			}
			ut.state = TASK_STATE_UPLOADING;
		}
		Log.i("vk", "UploaderService: taskState = UPLOADING");
		if (ut.state == TASK_STATE_UPLOADING) {
			if (!doUpload(ut)) {
				if (!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent = false;
				return false;
			}
			ut.state = TASK_STATE_SAVING;
		}

		// After the file is sent, the bar turns indeterminate while the result is saved, and the
		// callback gets (-1, 1) for the same reason.
		if (ut.type != TYPE_MESSAGE_PHOTO)
			updateProgress(0, 1, true);
		if (currentTask.callback != null) {
			currentTask.callback.setProgress(-1, 1);
		}
		Log.i("vk", "UploaderService: taskState = SAVING");
		if (ut.state == TASK_STATE_SAVING) {
			if (!saveAfterUpload(ut)) {
				if (!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent = false;
				return false;
			}
			ut.state = TASK_STATE_FINISHING;
		}
		Log.i("vk", "UploaderService: taskState = FINISHING");
		if (ut.state == TASK_STATE_FINISHING) {
			// Sub-tasks stop after saving; the parent's post publishes them.
			if (!isSub) {
				if (!post(ut)) {
					if (!needCancelCurrent)
						uploadFailed(currentTask);
					needCancelCurrent = false;
					return false;
				}
				ut.state = TASK_STATE_DONE;
			}
		}
		Log.i("vk", "UploaderService: taskState = DONE");
		if (ut.type != TYPE_MESSAGE_PHOTO && !isSub)
			showDone(ut);
		// The resized copy is deleted only on success; after a failure it is kept so a retry can
		// upload it again.
		if (ut.isTemp)
			new File(ut.file).delete();
		return true;
	}

	/**
	 * When the "compressPhotos" preference is on (default true), downscales large images into a
	 * JPEG temp file and points the task at it. Landscape images wider than 1280 are divided by
	 * width/1280 and the rest, when taller than 1024, by height/1024, rounded: 4000x3000 gives
	 * 3.125 and inSampleSize 3, 1500x2000 gives 1.95 and 2. A 1400x1000 image gives 1.09, rounded
	 * to 1, so it is decoded at full size but still re-encoded.
	 */
	private void resizeImageIfNeeded(final UploadTask ut) {
		if(!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("compressPhotos", true))
			return;
		AssetFileDescriptor f=null;
		FileInputStream is=null;
		FileOutputStream out=null;
		try{
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// The first decode only reads width and height into opts and decodes no pixels.
			opts.inJustDecodeBounds=true;
			f=getContentResolver().openAssetFileDescriptor(Uri.parse(ut.file), "r");
			is=f.createInputStream();
			Bitmap bmp=BitmapFactory.decodeStream(is, null, opts);
			// The bounds pass consumed the stream, so the underlying channel is rewound to re-read
			// the image from the start for the real decode.
			is.getChannel().position(0);
			Log.i("vk", "in img size "+opts.outWidth+"x"+opts.outHeight);
			if((opts.outWidth>opts.outHeight && opts.outWidth>1280) || (opts.outWidth<=opts.outHeight && opts.outHeight>1024)){
				float sample;
				if(opts.outWidth > opts.outHeight)
					sample=Math.max(opts.outWidth, opts.outHeight)/1280.0f;
				else
					sample = Math.max(opts.outWidth, opts.outHeight)/1024.0f;
				String s="sample size="+sample;

				sample=Math.round(sample);
				s="new size="+opts.outWidth/sample+"x"+opts.outHeight/sample;
				opts.inJustDecodeBounds=false;
				opts.inSampleSize=(int)sample;
				bmp=BitmapFactory.decodeStream(is, null, opts);
				// Temp files go in a folder on external storage, created if it is missing.
				File dir=new File(Environment.getExternalStorageDirectory(), ".vkontakte");
				if(!dir.exists())
					dir.mkdirs();

				// Each resized photo is written to its own new file, so one never overwrites another.
				// isTemp makes processTask delete the file after the task finishes successfully.
				File outfile=File.createTempFile("temp_upload", ".jpg", dir);
				out=new FileOutputStream(outfile);
				// Written at JPEG quality 89; the bitmap is recycled as soon as it is written to
				// free its pixels.
				bmp.compress(Bitmap.CompressFormat.JPEG, 89, out);
				bmp.recycle();
				out.close();
				s="file size = "+outfile.length();

				ut.file=outfile.getAbsolutePath();
				ut.isTemp=true;

			}
			is.close();
			f.close();
		}catch(Exception x){
			// On any error ut.file is left unchanged, so the original file is uploaded instead.
			Log.w("vk", x);
		}finally{
			// These closes repeat the ones above for the error path; failures from closing a
			// second time are ignored.
			try{ if(out!=null) out.close(); }catch(Exception e){}
			try{ if(is!=null) is.close(); }catch(Exception e){}
			try{ if(f!=null) f.close(); }catch(Exception e){}
		}
	}
	/**
	 * Maps the task type to one API method and, in its success handler, stores the returned
	 * upload_url in ut.uploadServer; it returns execSync's result, and false for a type no branch
	 * matches. For wall photos a positive owner_id is sent as uid and a negative one as gid with
	 * the sign flipped, so "-15" sends gid 15.
	 */
	private boolean getUploadServer(final UploadTask ut) {
		boolean r = false;
		if (ut.type == TYPE_WALL_PHOTO) {
			APIRequest req = new APIRequest("photos.getWallUploadServer");
			int uid = Integer.parseInt(ut.requestParams.get("owner_id"));
			if (uid > 0)
				req.param("uid", uid);
			else
				req.param("gid", -uid);
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_PROFILE_PHOTO) {
			APIRequest req = new APIRequest("photos.getProfileUploadServer");
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_ALBUM_PHOTO) {
			APIRequest req = new APIRequest("photos.getUploadServer")
					.param("aid", ut.requestParams.get("aid"));
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_MESSAGE_PHOTO) {
			APIRequest req = new APIRequest("photos.getMessagesUploadServer");
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_AUDIO) {
			APIRequest req = new APIRequest("audio.getUploadServer");
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_VIDEO) {
			// Video uses video.save, which takes the name and description now and returns the
			// upload URL, so saveAfterUpload has nothing left to do for video.
			APIRequest req = new APIRequest("video.save")
					.param("name", ut.requestParams.get("name"))
					.param("description", ut.requestParams.get("description"));
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_DOCUMENT) {
			APIRequest req = new APIRequest("docs.getUploadServer");
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						ut.uploadServer = obj.getJSONObject("response")
								.getString("upload_url");
					} catch (Exception e) {
					}
				}
			}).execSync();
		}

		return r;
	}

	/**
	 * Request body with a single multipart file part: header, the file read through the content
	 * resolver, then the closing footer. Only writeTo supplies data, which is why getContent
	 * returns null and the entity is not repeatable.
	 */
	public class UploadEntity implements HttpEntity {
		int offset = 0;
		/**
		 * Default header, kept if building the field-specific header in the constructor throws.
		 */
		byte[] header = "\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"
				.getBytes();
		final String fileHeaderTemplate = "\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";
		byte[] footer = "\r\n--VK-FILE-UPLOAD-BOUNDARY--\r\n".getBytes();
		String file, field;

		public UploadEntity(String _file, String _field) {
			try {
				file = _file;
				field = _field;
				if (file.startsWith("/"))
					file = "file://" + file;
				header = String
						.format(fileHeaderTemplate, field, getFileName(Uri.parse(file)), getContentResolver().getType(Uri.parse(file)))
						.getBytes("UTF-8");
			} catch (Exception x) {
			}
		}

		public void consumeContent() throws IOException {

		}

		public InputStream getContent() throws IOException,
		IllegalStateException {
			return null;
		}

		public Header getContentEncoding() {
			return null;
		}

		/**
		 * Total size is header plus footer plus the file's length, so the declared length matches
		 * what writeTo sends; any error while opening the file gives 0.
		 */
		public long getContentLength() {
			long length = 0;
			AssetFileDescriptor f=null;
			try {
				f = getContentResolver().openAssetFileDescriptor(
						Uri.parse(file), "r");
				length = header.length + footer.length + f.getLength();
				f.close();
			} catch (Exception x) {
				length = 0;
			}

			return length;
		}

		/**
		 * The boundary here must match the one written in the header and footer.
		 */
		public Header getContentType() {
			return new BasicHeader("Content-Type",
					"multipart/form-data; boundary=\"VK-FILE-UPLOAD-BOUNDARY\"");
		}

		public boolean isChunked() {
			return false;
		}

		public boolean isRepeatable() {
			return false;
		}

		public boolean isStreaming() {
			return false;
		}

		/**
		 * Streams the file in 1024-byte chunks between header and footer. total is the chunk
		 * count, so a 2500-byte file gives ceil(2500/1024) = 3 and the callback sees loaded 0, 1,
		 * 2 before each increment. The notification updates at most every 800 ms, and because last
		 * starts at 0 the first chunk always updates it.
		 */
		public void writeTo(OutputStream os) throws IOException {
			FileInputStream is = null;
			AssetFileDescriptor f = null;
			try {
				long last = 0;
				f = getContentResolver().openAssetFileDescriptor(
						Uri.parse(file), "r");
				int fileChunk = 1024;
				int total = (int) Math.ceil(f.getLength() / (double) fileChunk);
				int loaded = 0;
				byte[] buffer = new byte[fileChunk];
				os.write(header);
				is = f.createInputStream();
				while (true) {
					int nread = is.read(buffer);
					if (nread == -1)
						break;
					os.write(buffer, 0, nread);
					if (System.currentTimeMillis() - last >= 800) {
						final int _total = total, _loaded = loaded;
						if (currentTask.type != TYPE_MESSAGE_PHOTO)
							updateProgress(_loaded, _total, false);
						last = System.currentTimeMillis();
					}
					if (currentTask.callback != null)
						currentTask.callback.setProgress(loaded, total);
					offset += fileChunk;
					loaded++;
				}
				// After the last chunk the bar turns indeterminate while the server handles the
				// file.
				if (currentTask.type != TYPE_MESSAGE_PHOTO)
					updateProgress(10, 10, true);
				if (currentTask.callback != null)
					currentTask.callback.setProgress(-1, 1);
				os.write(footer);
			} catch (Exception x) {
				// Other exceptions are wrapped in IOException so the HTTP client treats them as a
				// failed write.
				Log.w("vk", x);
				if (x instanceof IOException)
					throw (IOException) x;
				throw new IOException(x.toString());
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
				if (f != null)
					f.close();
			}

		}

	}

	/**
	 * Posts the file to the task's upload URL with a new client and Expect-Continue turned off,
	 * and stores the response body in ut.uploadResponse. The request is kept in currentRequest so
	 * cancel can abort it from another thread; the abort makes execute or the read throw, the
	 * catch returns false, and processTask then skips reporting a failure because the cancel flag
	 * is set.
	 */
	private boolean doUpload(UploadTask ut) {
		try {
			HttpClient httpclient = LegacyHttpClient.createUpload(this);
			HttpProtocolParams.setUseExpectContinue(httpclient.getParams(),
					false);

			HttpPost post = new HttpPost(ut.uploadServer);
			currentRequest = post;

			String s = "FILE=" + ut.file;

			// Field names by type: "photo" for wall, message and profile photos, "file1" for album
			// photos, "file" for audio and documents, "video_file" for video.
			if (ut.type == TYPE_WALL_PHOTO)
				post.setEntity(new UploadEntity(ut.file, "photo"));
			if (ut.type == TYPE_MESSAGE_PHOTO)
				post.setEntity(new UploadEntity(ut.file, "photo"));
			if (ut.type == TYPE_PROFILE_PHOTO)
				post.setEntity(new UploadEntity(ut.file, "photo"));
			if (ut.type == TYPE_ALBUM_PHOTO)
				post.setEntity(new UploadEntity(ut.file, "file1"));
			if (ut.type == TYPE_AUDIO)
				post.setEntity(new UploadEntity(ut.file, "file"));
			if (ut.type == TYPE_VIDEO)
				post.setEntity(new UploadEntity(ut.file, "video_file"));
			if (ut.type == TYPE_DOCUMENT)
				post.setEntity(new UploadEntity(ut.file, "file"));

			HttpResponse response = httpclient.execute(post);
			LegacyHttpClient.ensureUploadStatus(response);
			InputStream is = response.getEntity().getContent();
			// A cancel that arrives after the response discards the body and fails the step.
			if (!needCancelCurrent) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] rd = new byte[1024];
				while (true) {
					int count = is.read(rd);
					if (count <= 0)
						break;
					buf.write(rd, 0, count);
				}
				is.close();
				String result = new String(buf.toByteArray(), "UTF-8");
				ut.uploadResponse = result;
				currentRequest = null;
				return true;
			}
			is.close();
			return false;
		} catch (Exception x) {
			if (currentRequest != null)
				currentRequest.abort();
			Log.w("vk", x);
			currentRequest = null;
			return false;
		}

	}

	/**
	 * Registers the uploaded file: for photo types every key of the upload response becomes an API
	 * parameter, and audio and documents copy only the keys they need. If parsing fails the
	 * request is still sent without those parameters. Wall and message photos build a media id
	 * such as "photo5_77" from owner_id 5 and pid 77 and keep the result object, whose "sizes"
	 * array post reads later.
	 */
	private boolean saveAfterUpload(final UploadTask ut) {
		boolean r = false;
		if (ut.type == TYPE_WALL_PHOTO) {
			APIRequest req = new APIRequest("photos.saveWallPhoto");
			req.param("photo_sizes", 1);
			try {
				JSONObject obj = (JSONObject) new JSONTokener(
						ut.uploadResponse).nextValue();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					req.param(k, obj.getString(k));
				}
			} catch (Exception x) {
			}
			// The same owner_id rule as in getUploadServer: a positive id is sent as uid, a
			// negative one as gid with the sign flipped.
			int uid = Integer.parseInt(ut.requestParams.get("owner_id"));
			if (uid > 0)
				req.param("uid", uid);
			else
				req.param("gid", -uid);
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						JSONObject j = obj.getJSONArray("response")
								.getJSONObject(0);
						ut.resultObj = j;
						// Stored under "_attachment" because post leaves out keys starting with
						// "_"; the id reaches wall.post through mediaIdString instead.
						ut.requestParams
								.put("_attachment",
										(ut.mediaIdString = "photo"
												+ j.getInt("owner_id") + "_"
												+ j.getInt("pid")));
					} catch (Exception x) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_PROFILE_PHOTO) {
			APIRequest req = new APIRequest("photos.saveProfilePhoto");
			try {
				JSONObject obj = (JSONObject) new JSONTokener(
						ut.uploadResponse).nextValue();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					req.param(k, obj.getString(k));
				}
			} catch (Exception x) {
			}
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						JSONObject j = obj.getJSONArray("response")
								.getJSONObject(0);
						ut.resultObj = j;
					} catch (Exception x) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_MESSAGE_PHOTO) {
			APIRequest req = new APIRequest("photos.saveMessagesPhoto");
			try {
				JSONObject obj = (JSONObject) new JSONTokener(
						ut.uploadResponse).nextValue();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					req.param(k, obj.getString(k));
				}
			} catch (Exception x) {
			}
			req.param("photo_sizes", 1);
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						JSONObject j = obj.getJSONArray("response")
								.getJSONObject(0);
						ut.resultObj = j;
						// Stored under the plain "attachment" key, readable by whoever holds the
						// request parameter map.
						ut.requestParams
								.put("attachment",
										(ut.mediaIdString = "photo"
												+ j.getInt("owner_id") + "_"
												+ j.getInt("pid")));
					} catch (Exception x) {
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_ALBUM_PHOTO) {
			APIRequest req = new APIRequest("photos.save");
			try {
				JSONObject obj = (JSONObject) new JSONTokener(
						ut.uploadResponse).nextValue();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					req.param(k, obj.getString(k));
				}
			} catch (Exception x) {
			}
			// The album caption comes from the "text" request parameter.
			Object caption = ut.requestParams.get("text");
			if (caption != null)
				req.param("caption", (String) caption);
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						JSONObject p = obj.getJSONArray("response")
								.getJSONObject(0);
						Photo ph = new Photo();
						ph.id = p.getInt("pid");
						ph.albumID = p.getInt("aid");
						ph.ownerID = p.getInt("owner_id");
						ph.thumbURL = p.getString("src");
						ph.descr = p.has("text") ? p.getString("text") : "";
						// High-density screens and tablets prefer the "src_xbig" URL and fall back
						// to "src_big".
						if (Global.displayDensity > 1 || Global.isTablet)
							ph.fullURL = p.optString("src_xbig",
									p.getString("src_big"));
						else
							ph.fullURL = p.getString("src_big");
						ph.date = p.getInt("created");
						if (PhotosListActivity.lastInstance != null)
							PhotosListActivity.lastInstance.addPhoto(ph);
						// The saved photo id is what photos.edit in post needs.
						ut.id = ph.id;
					} catch (Exception x) {
						Log.w("vk", x);
					}
				}
			}).execSync();
		} else if (ut.type == TYPE_AUDIO) {
			APIRequest req = new APIRequest("audio.save");
			try {
				JSONObject obj = (JSONObject) new JSONTokener(
						ut.uploadResponse).nextValue();
				// If any of the three keys is missing, the keys after it are not added.
				req.param("server", obj.getString("server"));
				req.param("audio", obj.getString("audio"));
				req.param("hash", obj.getString("hash"));
			} catch (Exception x) {
			}
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
				}
			}).execSync();
		} else if (ut.type == TYPE_VIDEO) {
			// Video needs no save step, because video.save already ran in getUploadServer.
			r = true;
		} else if (ut.type == TYPE_DOCUMENT) {
			APIRequest req = new APIRequest("docs.save");
			try {
				JSONObject obj = (JSONObject) new JSONTokener(
						ut.uploadResponse).nextValue();
				req.param("file", obj.getString("file"));
			} catch (Exception x) {
			}
			r = req.handler(new APIHandler() {
				public void success(JSONObject obj) {
				}
			}).execSync();
		}

		return r;
	}

	/**
	 * Finishes a task by type. Wall photos are posted with wall.post, and on success the handler
	 * builds a local NewsEntry matching the post, broadcasts it and caches it for the user's own
	 * wall. Album photos get a caption edit, message photos hand their result to the callback, and
	 * profile photos refresh the stored user photo.
	 */
	private boolean post(final UploadTask ut) {
		if (ut.type == TYPE_WALL_PHOTO) {
			APIRequest req = new APIRequest("wall.post");
			// Keys starting with "_" are local data, such as the group title and photo used below,
			// and are not sent.
			for (String key : ut.requestParams.keySet()) {
				if (key.startsWith("_"))
					continue;
				req.param(key, ut.requestParams.get(key));
			}
			// Media ids are joined by commas: sub ids "photo1_2" and "photo1_3" build
			// ",photo1_2,photo1_3", and substring(1) drops the leading comma.
			String atts = "";
			if (ut.sub == null)
				atts = "," + ut.mediaIdString;
			else
				for (UploadTask t : ut.sub)
					atts += "," + t.mediaIdString;
			atts = atts.substring(1);
			req.param("attachments", atts);
			return req.handler(new APIHandler() {
				public void success(JSONObject obj) {
					try {
						SharedPreferences prefs = LegacyDeviceCompat.preferences(
								UploaderService.this, null, 0);
						NewsEntry e = new NewsEntry();
						e.postID = obj.optJSONObject("response").optInt(
								"post_id");
						e.text = Global.replaceMentions(ut.requestParams
								.get("message"));
						e.time_l = (int) (System.currentTimeMillis() / 1000l);
						// For posts with "from_group" the author id, name and photo come from the
						// owner_id and the local "_group_title" and "_group_photo" parameters,
						// otherwise from Global.uid and stored preferences.
						e.userID = ut.requestParams.containsKey("from_group") ? Integer
								.parseInt(ut.requestParams.get("owner_id"))
								: Global.uid;
								e.ownerID = Integer.parseInt(ut.requestParams
										.get("owner_id"));
										e.userName = ut.requestParams
												.containsKey("from_group") ? ut.requestParams
														.get("_group_title") : prefs.getString(
																"username", "DELETED");
																e.userPhotoURL = ut.requestParams
																		.containsKey("from_group") ? ut.requestParams
																				.get("_group_photo")
																				: prefs
																				.getString(
																						"userphoto",
																						"http://vkontakte.ru/images/question_b.gif");
																e.flags = 66;
																e.time = Global.langDate(
																		getResources(),
																		e.time_l);
																// The thumbnail size is the smaller screen side
																// minus a scaled margin, capped at 604, with height
																// about two thirds of it; with a scaled margin of 99
																// on a 720-wide screen, 621 is capped to 604 and
																// height becomes 402.
																if (Global.displayDensity > 1 || Global.isTablet) {
																	DisplayMetrics metrics = VKApplication.context
																			.getResources()
																			.getDisplayMetrics();
																	int tSize = Math.min(
																			metrics.widthPixels,
																			metrics.heightPixels)
																			- Global.scale(66);
																	tSize = Math.min(tSize,
																			604);
																	e.processThumbs(tSize,
																			(int) (tSize * .666f));
																}
																// A single photo becomes one PhotoAttachment built
																// from the saved result's "sizes" array, using the
																// first letter of each size's "type", or '?' when it
																// is missing.
																if (ut.sub == null) {
																	JSONArray sizes = ut.resultObj
																			.optJSONArray("sizes");
																	ArrayList<PhotoAttachment.Image> photos = new ArrayList<PhotoAttachment.Image>();
																	for (int i = 0; i < sizes
																			.length(); i++) {
																		JSONObject so = sizes
																				.getJSONObject(i);
																		photos.add(new PhotoAttachment.Image(
																				so.optString(
																						"type",
																						"?")
																						.charAt(0),
																						so.getString("src"),
																						so.getInt("width"),
																						so.getInt("height")));
																	}
																	PhotoAttachment pa = new PhotoAttachment(
																			photos.toArray(new PhotoAttachment.Image[0]),
																			ut.resultObj
																			.getInt("owner_id"),
																			ut.resultObj.optInt(
																					"pid", -1),
																					ut.resultObj.optInt(
																							"aid", -7),
																							ut.resultObj.optString("text"));
																	e.attachments.add(pa);
																} else {
																	// Sub-tasks with saved sizes become photo
																	// attachments; the others, such as "A" items, are
																	// looked up in the intent's attachments map by their
																	// file string.
																	for (UploadTask t : ut.sub) {
																		if (t.resultObj != null
																				&& t.resultObj
																				.has("sizes")) {
																			JSONArray sizes = t.resultObj
																					.optJSONArray("sizes");
																			ArrayList<PhotoAttachment.Image> photos = new ArrayList<PhotoAttachment.Image>();
																			for (int i = 0; i < sizes
																					.length(); i++) {
																				JSONObject so = sizes
																						.getJSONObject(i);
																				photos.add(new PhotoAttachment.Image(
																						so.optString(
																								"type",
																								"?")
																								.charAt(0),
																								so.getString("src"),
																								so.getInt("width"),
																								so.getInt("height")));
																			}
																			PhotoAttachment pa = new PhotoAttachment(
																					photos.toArray(new PhotoAttachment.Image[0]),
																					t.resultObj
																					.getInt("owner_id"),
																					t.resultObj.optInt(
																							"pid", -1),
																							t.resultObj
																							.optInt("aid",
																									-7),
																									t.resultObj
																									.optString("text"));
																			e.attachments
																			.add(pa);
																		} else {
																			Attachment att = ut.attachments
																					.get(t.file);
																			if (att != null)
																				e.attachments
																				.add(att);
																		}
																	}
																}
																// A location is attached only when "lat" is present,
																// and "long" is then read with it.
																if (ut.requestParams
																		.containsKey("lat")) {
																	GeoAttachment gp = new GeoAttachment();
																	gp.lat = Double
																			.parseDouble(ut.requestParams
																					.get("lat"));
																	gp.lon = Double
																			.parseDouble(ut.requestParams
																					.get("long"));
																	e.attachments.add(gp);
																}
																if (ut.requestParams
																		.containsKey("signed")) {
																	e.attachments
																	.add(new LinkAttachment(
																			"http://vkontakte.ru/id"
																					+ Global.uid,
																					"- "
																					+ prefs
																					.getString(
																							"username",
																							"DELETED")));
																}
																// The entry replaces ut.info so showDone can open it
																// in PostViewActivity.
																ut.info = e;
																Intent intent = new Intent(
																		"com.syvitix.android.NEW_POST_ADDED");
																intent.putExtra("entry", e);
																sendBroadcast(intent);
																// Only posts on the user's own wall go into the wall
																// cache.
																if (e.ownerID == Global.uid) {
																	UserWallCache.add(e, UploaderService.this);
																}
					} catch (Exception x) {
						Log.w("vk", x);
					}
				}
			}).execSync();
		}

		boolean r = false;
		if (ut.type == TYPE_ALBUM_PHOTO) {
			// photos.edit runs only for non-empty "text"; otherwise the task already counts as
			// finished.
			if (ut.requestParams.containsKey("text")
					&& ut.requestParams.get("text").length() > 0)
				r = new APIRequest("photos.edit").param("uid", Global.uid)
				.param("pid", ut.id)
				.param("caption", ut.requestParams.get("text"))
				.execSync();
			else
				r = true;
		} else if (ut.type == TYPE_MESSAGE_PHOTO) {
			// The callback gets a key of the form "photo<uid>_<pid>" and an Attachment parsed from
			// a photo-typed wrapper around the saved result.
			if (ut.callback != null) {
				try {
					JSONObject o = new JSONObject();
					o.put("type", "photo");
					o.put("photo", ut.resultObj);
					ut.callback.uploadDone(
							"photo" + Global.uid + "_"
									+ ut.resultObj.optString("pid"),
									Attachment.parse(o, -1));
				} catch (Exception x) {
				}
			}
			r = true;
		} else if (ut.type == TYPE_AUDIO) {
			r = true;
		} else if (ut.type == TYPE_VIDEO) {
			r = true;
		} else if (ut.type == TYPE_DOCUMENT) {
			r = true;
		} else if (ut.type == TYPE_PROFILE_PHOTO) {
			// After a profile photo change, the user's photo URL is fetched again at a size chosen
			// by screen density, stored under "userphoto" and broadcast.
			r = new APIRequest("getProfiles").param("uids", Global.uid)
					.param("fields",
							Global.displayDensity > 1 ? "photo_medium_rec"
									: "photo_rec")
									.handler(new APIHandler() {
										public void success(JSONObject r) {
											try {
												String photo = r
														.getJSONArray("response")
														.getJSONObject(0)
														.getString(
																Global.displayDensity > 1 ? "photo_medium_rec"
																		: "photo_rec");
												LegacyDeviceCompat.preferences(
														UploaderService.this, null,
														0).edit()
														.putString("userphoto", photo)
														.commit();
												Intent i = new Intent(
														"com.syvitix.android.USER_PHOTO_CHANGED");
												i.putExtra("photo", photo);
												sendBroadcast(i);
											} catch (Exception x) {
											}
										}
									}).execSync();
		}
		return r;
	}

	/**
	 * Aborts the current task if its file matches and also removes the first queued task with that
	 * file; both can happen in one call.
	 */
	public void cancel(String filename) {
		if (currentTask != null && currentTask.file != null && currentTask.file.equals(filename)) {
			needCancelCurrent = true;
			if (currentRequest != null)
				currentRequest.abort();
		}
		synchronized (taskQueue) {
			for (UploadTask ut : taskQueue) {
				if (ut.file != null && ut.file.equals(filename)) {
					taskQueue.remove(ut);
					break;
				}
			}
		}
	}

	/**
	 * Gives the task's callback a chance to retry first; a retry calls processTask again on the
	 * same task, which resumes from its saved state inside this call. Without a retry, non-message
	 * tasks are kept in failedTasks and a failure notification whose tap sends RETRY is shown.
	 */
	private void uploadFailed(UploadTask ut) {
		Log.e("vk", "UploaderService: FAILED");
		if (ut.callback != null)
			if (ut.callback.uploadFailed()) {
				processTask(ut, false);
				return;
			}
		if (ut.type != TYPE_MESSAGE_PHOTO) {
			failedTasks.add(ut);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(ID_NOTIFICATION_PROGRESS);

			int icon = android.R.drawable.stat_notify_error;
			CharSequence tickerText = getResources().getString(
					R.string.uploading_photo_err);
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			Context context = getApplicationContext();
			CharSequence contentTitle = getResources().getString(
					R.string.app_name);
			CharSequence contentText = getResources().getString(
					R.string.uploading_photo_err_notify);
			Intent notificationIntent = new Intent(this, getClass());
			notificationIntent.setAction("RETRY");
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, 0);
			LegacyNotifications.info(notification, context, contentTitle, contentText,
					contentIntent);
			LegacyNotifications.notify(mNotificationManager, ID_NOTIFICATION_FAIL, notification);
		} else if (ut.isTemp)
			// A message photo is not kept for a retry, so its resized copy goes now.
			new File(ut.file).delete();
	}

	/**
	 * Profile and message photos have no case of their own and fall through to the document
	 * string.
	 */
	private int getStringResForProgress(int type) {
		switch (type) {
		case TYPE_WALL_PHOTO:
		case TYPE_ALBUM_PHOTO:
			return R.string.uploading_photo;
		case TYPE_AUDIO:
			return R.string.uploading_audio;
		case TYPE_VIDEO:
			return R.string.uploading_video;
		case TYPE_DOCUMENT:
		default:
			return R.string.uploading_document;
		}
	}

	/**
	 * Builds a new ongoing progress notification for each task with the custom layout and the
	 * "n/m" counter; tapping it sends NOTHING.
	 */
	private void showProgress(int type) {
		notification = new Notification(android.R.drawable.stat_sys_upload,
				null, System.currentTimeMillis());
		notification.flags |= 34;
		uploadView = new RemoteViews(getPackageName(),
				R.layout.notify_with_progress);
		uploadView.setTextViewText(
				R.id.notify_title,
				Html.fromHtml("<b>"
						+ getResources().getString(R.string.app_name)
						+ "</b> - "
						+ getResources().getString(getStringResForProgress(type))));
		uploadView.setTextViewText(
				R.id.notify_num,
				String.valueOf(nDone + 1) + "/"
						+ (nDone + taskQueue.size() + 1));

		Intent notificationIntent = new Intent(this, getClass());
		notificationIntent.setAction("NOTHING");
		PendingIntent contentIntent = PendingIntent.getService(this, 0,
				notificationIntent, 0);
		Context context = getApplicationContext();
		LegacyNotifications.info(notification, context, null, null, contentIntent);

		notification.contentView = uploadView;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		LegacyNotifications.notify(mNotificationManager, ID_NOTIFICATION_PROGRESS,
				notification);
	}

	/**
	 * Chooses texts and a tap target by task type. Message photos keep the default wall texts, and
	 * album photos use the plural texts when earlier tasks finished in this run, that is when
	 * nDone is above 0. Wall posts open PostViewActivity with the NewsEntry that post stored in
	 * ut.info, album photos open the album by "aid" with ut.info as its title, and other types
	 * send NOTHING.
	 */
	private void showDone(UploadTask ut) {
		int rIdOkShort = R.string.wall_ok;
		int rIdOkLong = R.string.wall_ok_long;

		switch (ut.type) {
		case TYPE_PROFILE_PHOTO:
			rIdOkShort = R.string.photo_upload_ok;
			rIdOkLong = R.string.photo_upload_ok_long;
			break;
		case TYPE_MESSAGE_PHOTO:
			break;
		case TYPE_ALBUM_PHOTO:
			if (nDone > 0) {
				rIdOkShort = R.string.photos_upload_ok;
				rIdOkLong = R.string.photos_upload_ok_long;
			} else {
				rIdOkShort = R.string.photo_upload_ok;
				rIdOkLong = R.string.photo_upload_ok_long;
			}
			break;
		case TYPE_VIDEO:
			rIdOkShort = R.string.video_upload_ok;
			rIdOkLong = R.string.video_upload_ok_long;
			break;
		case TYPE_AUDIO:
			rIdOkShort = R.string.audio_upload_ok;
			rIdOkLong = R.string.audio_upload_ok_long;
			break;
		case TYPE_DOCUMENT:
			rIdOkShort = R.string.doc_upload_ok;
			rIdOkLong = R.string.doc_upload_ok_long;
			break;
		}
		PendingIntent contentIntent;
		switch (ut.type) {
		case TYPE_WALL_PHOTO:
			Intent notificationIntent = new Intent(this, PostViewActivity.class);
			notificationIntent.putExtra("entry", (Parcelable) ut.info);
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case TYPE_ALBUM_PHOTO:
			notificationIntent = new Intent(this, PhotosListActivity.class);
			notificationIntent.putExtra("aid",
					Integer.parseInt(ut.requestParams.get("aid")));
			notificationIntent.putExtra("album_title", (String) ut.info);
			Log.i("vk", "aid=" + ut.requestParams.get("aid") + "     "
					+ Integer.parseInt(ut.requestParams.get("aid")));
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		default:
			notificationIntent = new Intent(this, getClass());
			notificationIntent.setAction("NOTHING");
			contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;

		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ID_NOTIFICATION_PROGRESS);

		int icon = R.drawable.ic_stat_notify_ok;
		CharSequence tickerText = getResources().getString(rIdOkShort);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		CharSequence contentText = getResources().getString(rIdOkLong);

		LegacyNotifications.info(notification, context, contentTitle, contentText,
				contentIntent);

		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		LegacyNotifications.notify(mNotificationManager, ID_NOTIFICATION_DONE,
				notification);
	}

	/**
	 * Failed tasks go back with their saved states, so each one resumes at the stage where it
	 * failed.
	 */
	private void retryAll() {
		taskQueue.addAll(failedTasks);
		failedTasks.clear();
		startThread();
	}

	private String getFileName(Uri uri) {
		if (uri.getScheme().equals("content")) {
			String ctype = getContentResolver().getType(uri);
			if (ctype == null)
				ctype = "";
			if (ctype.startsWith("image/"))
				return "image.jpg";
			if (ctype.startsWith("audio/"))
				return "audio.mp3";
			if (ctype.startsWith("video/"))
				return "video.mp4";
		}
		return uri.getLastPathSegment();
	}

	/**
	 * Per-file hooks: setProgress gets (-1, 1) while the bar is indeterminate, uploadFailed's
	 * result decides whether to retry, and uploadDone is called only for message photos, with the
	 * media key and attachment.
	 */
	public static interface UploadCallback {
		public void setProgress(int sent, int total);
		public boolean uploadFailed(); // return true means "retry"

		public void uploadDone(String key, Attachment att);
	}

	/**
	 * One upload job: file is a path or URI string, or "A" plus a media id inside a
	 * multi-attachment task. state records the last finished stage, and the server, response and
	 * result fields fill in stage by stage. info holds an album title or other text on input and
	 * is replaced by the NewsEntry for wall posts.
	 */
	public static class UploadTask {
		String file;
		int type, state, id;
		Object info;
		Vector<UploadTask> sub;
		HashMap<String, String> requestParams;
		HashMap<String, Attachment> attachments;
		String uploadServer, uploadResponse;
		JSONObject resultObj;
		UploadCallback callback;
		String mediaIdString;
		boolean isTemp;
	}

}
