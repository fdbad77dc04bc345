/*
 * Downloads an update APK on a worker thread, validates it, and hands it to the system installer.
 * onCreate builds a one-view status screen. For a VIEW link with the expected scheme and a public
 * or test host, it stores a url extra that download later reads. download streams to a temporary
 * file and checks that the file is an archive of this package, signed with the installed key and
 * newer in version. It then renames the file and builds the install intent on the UI thread.
 * installDownloaded launches that intent once, going through the unknown-sources settings screen
 * and onActivityResult when install permission is missing.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class LegacyDownloadActivity extends Activity {

	private TextView status;
	/**
	 * Written by the worker thread. onDestroy and the error path read it to abort the connection.
	 */
	private HttpGet request;
	/**
	 * Volatile because onDestroy sets it on the main thread, while the download loop and the
	 * signature check poll it from the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Set on the UI thread once the APK is ready. installDownloaded does nothing while it is null.
	 */
	private Intent pendingInstall;
	/**
	 * Prevents a second installer launch, for example when a settings result arrives after a
	 * launch.
	 */
	private boolean installerLaunched;

	@Override protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the return from the unknown-sources screen started with code 941 is handled.
		// resultCode is not consulted; the permission is queried again instead.
		if (requestCode != 941) return;
		try {
			if (!mustCheckInstallPermission() ||
					((Boolean) PackageManager.class
							.getMethod("canRequestPackageInstalls")
							.invoke(getPackageManager())).booleanValue()) {
				installDownloaded();
			} else {
				status.setText("Установка обновлений не разрешена. "
						+ "Можно скачать APK через браузер.");
			}
		} catch (Exception ignored) {}
	}

	@Override public void onCreate(Bundle b){
		super.onCreate(b);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		status=new TextView(this);
		status.setPadding(24, 24, 24, 24);
		status.setTextSize(18);
		status.setText("Загрузка обновления…");
		setContentView(status);

		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri link = getIntent().getData();
			String channel = link == null ? null : link.getHost();
			if (link == null || !"meldatia-update".equals(link.getScheme())
					|| (!"public".equals(channel) && !"test".equals(channel))) {
				status.setText("Неверная ссылка обновления.");
				return;
			}
			getIntent().putExtra("url", ServerConfig.getBaseUrl(this)
					+ "/downloads/meldatia-" + channel + ".apk");
		}

		// The download starts for every launch that gets past the link check.
		new Thread(new Runnable() {@Override public void run(){download();}}, "VKUpdateDownload").start();
	}

	/**
	 * Переводит ссылку просмотра файла Google Drive в ссылку прямой загрузки
	 * того же файла. Прочие ссылки возвращаются без изменений.
	 */
	public static String directUrl(String original) {
		Uri uri = Uri.parse(original);
		if (!"drive.google.com".equalsIgnoreCase(uri.getHost()))
			return original;
		String id = uri.getQueryParameter("id");
		Matcher fileLink = Pattern.compile("/file/d/([A-Za-z0-9_-]+)")
				.matcher(uri.getPath() == null ? "" : uri.getPath());
		if (id == null && fileLink.find()) id = fileLink.group(1);
		if (id == null || !id.matches("[A-Za-z0-9_-]{10,100}"))
			return original;
		return "https://drive.google.com/uc?export=download&id=" + id;
	}

	/**
	 * finish plus startActivity gives the new link a fresh instance. This instance's onDestroy
	 * then cancels its running download.
	 */
	@Override protected void onNewIntent(Intent intent) {
		// Повторное открытие перезапускает экран с чистым состоянием.
		super.onNewIntent(intent);
		finish();
		startActivity(intent);
	}

	private void download(){
		File f=null;
		HttpResponse response;
		try{
			String address=directUrl(getIntent().getStringExtra("url"));
			// The check runs after the Drive rewrite, so a rewritten link always passes it.
			if(!address.startsWith("https://"))
				throw new IOException("Нужна HTTPS-ссылка на APK");
			File dir;
			if(Build.VERSION.SDK_INT<24){
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
					dir=new File(getCacheDir(),"updates");
				}
				else dir=new File(getCacheDir(),"updates");
			}
			else{
				dir=new File(getCacheDir(),"updates");
			}
			if(!dir.isDirectory()&&!dir.mkdirs())
				throw new IOException("Не удалось создать папку загрузки");
			// The download goes to a temporary name. It replaces meldatia-update.apk only after
			// every check passes, so a failed download never overwrites an APK that already
			// passed.
			f=new File(dir,"meldatia-download.apk");
			request=new HttpGet(address);
			final HttpGet activeRequest=request;
			HttpClient client=LegacyHttpClient.createUpload(this);
			response=client.execute(activeRequest);
			if(response.getStatusLine().getStatusCode()!=200){
				throw new IOException("Сервер не отдал файл обновления");
			}
			long downloaded=0;
			InputStream in=response.getEntity().getContent();
			try{
				FileOutputStream out=new FileOutputStream(f);
				try{
					byte[] buffer=new byte[16*1024];
					int read;
					while((read=in.read(buffer))!=-1){
						// Cancellation is checked once per read of up to 16 KiB. The 32 MiB cap
						// (33,554,432 bytes) is checked before a chunk is written, so the file
						// never grows past it.
						if(cancelled) throw new IOException("Загрузка отменена");
						downloaded += read;
						if(downloaded > 32L * 1024 * 1024)
							throw new IOException("APK превышает 32 МиБ");
						out.write(buffer,0,read);
					}
				}finally{
					out.close();
				}
			}finally{
				in.close();
			}

			// A non-zip file, such as a saved HTML page, makes the ZipFile constructor throw. A
			// zip without a manifest entry fails the check below.
			ZipFile archive=new ZipFile(f);
			try{
				if(archive.getEntry("AndroidManifest.xml")==null)
					throw new IOException("По ссылке скачана страница вместо APK");
			}finally{
				archive.close();
			}
			PackageManager packageManager=getPackageManager();
			PackageInfo current=packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo download=packageManager.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(download==null) throw new IOException("Android не смог прочитать загруженный APK");
			// The package name must match, the signer must match, and versionCode must be strictly
			// greater. For example, installed 57 against downloaded 57 is rejected.
			if(!getPackageName().equals(download.packageName)||!signedByInstalledKey(f,current,download))
				throw new IOException("Подпись обновления не совпадает с установленным клиентом");
			if(download.versionCode<=current.versionCode)
				throw new IOException("По ссылке находится уже установленная или более старая версия");

			final File apk=new File(dir,"meldatia-update.apk");
			if(apk.exists()&&!apk.delete())
				throw new IOException("Не удалось заменить старый APK");
			if(!f.renameTo(apk)) throw new IOException("Не удалось сохранить APK");
			// File URIs are used below API 24, so the folder chain is made executable and the APK
			// readable by every user for the installer process.
			if(Build.VERSION.SDK_INT<24){
				getCacheDir().setExecutable(true,false);
				dir.setExecutable(true,false);
				apk.setReadable(true,false);
			}
			Uri uri;
			// From API 24 the installer reads through a content URI whose authority is the package
			// name plus .updates, with read access granted by the intent flag.
			if(Build.VERSION.SDK_INT<24) uri=Uri.fromFile(apk);
			else uri=Uri.parse("content://" + getPackageName()
					+ ".updates/latest.apk");
			runOnUiThread(new Runnable(){
				public void run(){
					if(isFinishing()) return;
					try{
						Intent install=new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(uri,"application/vnd.android.package-archive");
						install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						pendingInstall=install;
						installDownloaded();
					}catch(Exception ex){
						status.setText("APK загружен. Не удалось открыть установщик.");
					}
				}
			});
		}catch(final Exception ex){
			if(request!=null) request.abort();
			// f is set once the temporary path is chosen, so a partial or rejected download is
			// removed.
			if(f!=null) f.delete();
			runOnUiThread(new Runnable(){public void run(){
				if(isFinishing()) return;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				status.setText("Обновление не загружено. "+ex.getMessage());
			}});
		}
	}

	private boolean mustCheckInstallPermission() {
		// Разрешение на установку пакетов проверяется только на Android 8.0+
		// и при targetSdk 26 или выше.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& getApplicationInfo().targetSdkVersion >=
						Build.VERSION_CODES.O;
	}

	private void installDownloaded() {
		// Called after the download and again from onActivityResult. Without install permission it
		// opens the unknown-sources screen with code 941 and keeps pendingInstall for the retry.
		if (pendingInstall == null || installerLaunched) return;
		try {
			if (mustCheckInstallPermission() &&
					!((Boolean) PackageManager.class
							.getMethod("canRequestPackageInstalls")
							.invoke(getPackageManager())).booleanValue()) {
				status.setText("Разрешите VK Legacy устанавливать обновления"
						+ " в открывшемся системном окне.");
				Intent settings = new Intent(
						"android.settings.MANAGE_UNKNOWN_APP_SOURCES",
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(settings, 941);
				return;
			}
			startActivity(pendingInstall);
			installerLaunched = true;
			finish();
		} catch (Exception ex) {
			status.setText("APK загружен. Не удалось открыть установщик.");
		}
	}

	/**
	 * Requires exactly one installed signer. If the package manager reports exactly one signer for
	 * the archive, the bytes are compared directly. Otherwise a verifying JarFile is used: every
	 * non-directory entry outside META-INF must carry a certificate equal to the installed one,
	 * and AndroidManifest.xml must be among them.
	 */
	private boolean signedByInstalledKey(File file,PackageInfo installed,PackageInfo replacement) throws Exception {
		if(installed.signatures==null||installed.signatures.length!=1) return false;
		byte[] installedSignature=installed.signatures[0].toByteArray();
		if(replacement.signatures!=null&&replacement.signatures.length==1)
			return Arrays.equals(installedSignature,replacement.signatures[0].toByteArray());
		JarFile jar=new JarFile(file,true);
		try{
			Enumeration<JarEntry> entries=jar.entries();
			byte[] chunk=new byte[16*1024];
			boolean manifestVerified=false;
			// Never reset, so it sums all entries. 128 MiB is 134,217,728 bytes.
			long entrySize=0;
			while(entries.hasMoreElements()){
				JarEntry entry=entries.nextElement();
				if(entry.isDirectory()||entry.getName().startsWith("META-INF/")) continue;
				InputStream entryStream=jar.getInputStream(entry);
				try{
					int read;
					// Запись читается целиком, чтобы JarFile проверил ее подпись.
					while((read=entryStream.read(chunk))!=-1){
						entrySize+=read;
						// Ограничение общего объема проверяемых данных.
						if(entrySize>128L*1024*1024||cancelled)
							throw new IOException("Проверка APK отменена");
					}
				}finally{
					entryStream.close();
				}
				Certificate[] certificates=entry.getCertificates();
				// An unsigned entry rejects the whole archive.
				if(certificates==null) return false;
				boolean matched=false;
				for(Certificate certificate:certificates){
					if(Arrays.equals(installedSignature,certificate.getEncoded())) matched=true;
				}
				if(!matched) return false;
				if("AndroidManifest.xml".equals(entry.getName())) manifestVerified=true;
			}
			return manifestVerified;
		}finally{
			jar.close();
		}
	}

	@Override public void onDestroy(){
		cancelled=true;
		// The worker sees cancelled on its next read, and abort stops the connection in use.
		if(request!=null) request.abort();
		super.onDestroy();
	}
}
