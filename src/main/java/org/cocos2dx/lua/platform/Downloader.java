/*
 * Downloads an update package over HTTP to external storage and hands it to the system installer.
 * The constructor sets the URL and file name. showDownloadDialog opens a progress dialog that
 * cannot be cancelled and starts a background thread. That thread reports progress and its outcome
 * as the status codes below to a Handler, which updates the dialog on the looper of the thread
 * that built the Downloader. The installer starts only when the downloaded archive has this app's
 * package name and the same signatures.
 */
package org.cocos2dx.lua.platform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

//自更新APP
public class Downloader {
	/* 下载中 */
	public static final int DOWNLOAD_ING = 3;
	/* 无sdcard */
	public static final int NO_SDCARD = 1;
	/* 存储空间不足 */
	public static final int INSUFFICIENT_STORAGE = 2;
	/* 下载文件成功 */
	public static final int DOWNLOAD_SUCCESS = 5;
	/* 下载错误 */
	public static final int DOWNLOAD_FAILED = 4;
	
	/**
	 * urlname and strurl are static, so each new Downloader overwrites the values that every
	 * instance reads.
	 */
	public static String urlname;
	/* 下载url */
	public static String strurl;
	/* 下载保存路径 */
	private String mSavePath;
	/* 下载进度条 */
	private ProgressBar mProgressBar;
	/* 下载对话框 */
	private Dialog mDownloadDialog;

	/**
	 * Written by the download thread and read by the Handler, so each DOWNLOAD_ING message shows
	 * the latest value, not the value at the time it was sent.
	 */
	private int progress;
	
	private Context mContext;

	/**
	 * When external storage is not mounted, mSavePath stays null and urlname keeps any earlier
	 * value.
	 */
	public Downloader(Context context,String surl) {
		strurl = surl;
		mContext = context;
		if (isSdcardExist()) {
			mSavePath = getSDcardPath()+"/"+mContext.getPackageName()+"/download";
			urlname = mContext.getPackageName()+".apk";
		}
	}
	
	private String getSDcardPath()
	{
		File sdDir = null;
		if (isSdcardExist()) { // 判断sd卡是否存在
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		// Returns null when external storage is not mounted.
		return sdDir != null ? sdDir.toString() : null;
	}
	
	private boolean isSdcardExist() 
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 显示软件下载对话框
	 */
	public void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		// 给下载对话框增加进度条
		LinearLayout layout = new LinearLayout(mContext);
		ProgressBar pbar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleHorizontal);
		layout.setGravity(Gravity.CENTER);
		// Adds the bar at 300 by 20 pixels.
		layout.addView(pbar, 300, 20);
		mProgressBar = pbar;
		builder.setView(layout);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Because the dialog cannot be cancelled, it stays up until an outcome message dismisses
		// it.
		mDownloadDialog.setCancelable(false);
		// 下载文件
		downloadApk();
	}

	/**
	 * 开线程下载
	 */
	private void downloadApk() {
		downloadApkThread t = new downloadApkThread();
		t.start();
	}

	/**
	 * Bound to the looper of the thread that builds the Downloader, so that thread needs a Looper,
	 * and the dialog and toasts are changed there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWNLOAD_ING:
				// 设置进度条位置
				mProgressBar.setProgress(progress);
				break;
			case DOWNLOAD_FAILED:
				// 取消下载对话框显示
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败,请检查网络", Toast.LENGTH_LONG).show();
				break;
			case DOWNLOAD_SUCCESS:
				// 取消下载对话框显示
				mDownloadDialog.dismiss();
				// 安装文件
				installApk();
				break;
			case NO_SDCARD:
				// 取消下载对话框显示
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "sd卡不存在", Toast.LENGTH_LONG).show();
				break;
			case INSUFFICIENT_STORAGE:
				// 取消下载对话框显示
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "sd卡存储空间不足", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	/**
	 * 下载文件线程,检查存储空间
	 */
	private class downloadApkThread extends Thread {

		private long leftStore;

		public downloadApkThread()
		{
			// Free space is measured once, on the calling thread, before the download starts.
			leftStore = getAvailableStore(getSDcardPath());
		}

		public long getAvailableStore(String filePath)
		{
			if(!isSdcardExist())
			{
				// Returns -1 when storage is not mounted.
				return -1;
			}
			return new StatFs(filePath).getAvailableBytes();
		}
		
		@Override
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				// 判断SD卡是否存在
				if (isSdcardExist()) {
					// 获得存储卡的路径
					File dir = new File(mSavePath);
					if (!dir.exists())
						dir.mkdirs();
					// The save directory is reset to <external root>/download. The file is written
					// there and installApk later looks for it there, while the directory made just
					// above is the package-specific path from the constructor.
					mSavePath = Environment.getExternalStorageDirectory()+"/";
					mSavePath = mSavePath + "download";
					// 连接
					URL url = new URL(strurl);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// getContentLength returns -1 when the server sends no length, and that value
					// passes this check.
					if(length>leftStore)
					{
						mHandler.sendEmptyMessage(INSUFFICIENT_STORAGE);
						conn.disconnect();
						return;
					}
					is = conn.getInputStream();
					File file = new File(mSavePath);
					if (!file.exists())
						file.mkdir();
					// 文件保存路径
					File apkFile = new File(mSavePath,urlname);
					fos = new FileOutputStream(apkFile);
					// 读取字节
					int count = 0;
					int readnum;
					byte buf[] = new byte[1024];
					do {
						readnum = is.read(buf);
						count += readnum;
						// Computes the percentage for the bar, so 51200 of 102400 bytes gives 0.5
						// * 100 = 50.
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD_ING);
						// read returns -1 at the end of the stream, which ends the loop with a
						// success message.
						if (readnum <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
							// 取消下载对话框显示
							mDownloadDialog.dismiss();
							fos.close();
							is.close();
							return;
						}
						// 写入文件
						fos.write(buf, 0, readnum);
					} while (true);
				} else {
					mHandler.sendEmptyMessage(NO_SDCARD);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, from connecting, reading or writing, dismisses the dialog through
				// DOWNLOAD_FAILED and shows the network toast.
				mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				// 下载失败时关闭流
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// Looks in mSavePath as the download thread last set it. It returns silently if the file
		// is missing or the signature check fails.
		File apkfile = new File(mSavePath,urlname);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(apkfile)) {
			return;
		}
		
		// exec starts chmod as a separate process without waiting for it, and any failure is
		// ignored.
		chmod("644",apkfile.getAbsolutePath());
		
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Passes the file to the installer as a file: URI with the package-archive MIME type.
		// NEW_TASK lets a context that is not an activity start it.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
	
	/**
	 * Accepts only an archive whose package name equals this app's and whose signature array
	 * equals the installed one element by element, in order. Missing data or any exception returns
	 * false.
	 */
	private boolean isSignedLikeThisApp(File apkfile)
	{
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null) {
				return false;
			}
			return mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	private void chmod(String permission, String path) 
	{      
		try {
			String command = "chmod " + permission + " " + path;        
			Runtime.getRuntime().exec(command);
		} catch (Exception e) 
		{        
		}
	}
}
