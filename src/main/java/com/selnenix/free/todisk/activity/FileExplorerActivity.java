/*
 * Browses folders under a fixed root and extracts a chosen ZIP archive into that root, then lists
 * files and hands images, archives and documents to a viewer or another app. registerActivity
 * rebuilds two parallel lists (row labels and absolute paths) that the adapter and the click
 * handler both index by row position. While listing, it saves each folder's subfolders and image
 * paths into Preferences under path keys; the resume and bookmark dialogs later read those sets
 * back to restart the image viewer. The current folder for back navigation is kept in the
 * "backPos" preference, not in the activity stack. Extraction runs in ZipExtractTask, which shows
 * the root listing when it finishes.
 */
package com.selnenix.free.todisk.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.adapter.BaseListAdapter;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.task.BaseAsyncTask;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class FileExplorerActivity extends BaseActivity implements View.OnClickListener {

	private Context context = this;
	/**
	 * Parallel lists: index i of displayNames is the row label and index i of fullPaths is its
	 * absolute path, including the "../" row.
	 */
	private List<String> displayNames = null, fullPaths = null;
	/**
	 * imagePaths holds the image files of the folder shown last, in listing order, and is the list
	 * passed to the viewer.
	 */
	private ArrayList<String> folderPaths, imagePaths = new ArrayList<String>();
	private ListView fileList;
	private String fileName;
	private String openedPath;
	private String extractPath;
	private File zipDir;
	private ProgressBar progressBar;
	private String rootPath = AppCommon.zipPath;
	private FileListAdapter adapter;
	private String imageFolder = "";
	private String parentFolder = "";
	private String referrer = "";
	/**
	 * Row index chosen in the bookmark dialog; the "view" and "delete" buttons both read it.
	 */
	private int selectedBookmark = 0;

	/**
	 * Rebuilds the listing for path, saves subfolder and image sets to Preferences, may offer a
	 * resume dialog, and installs a new adapter so the list shows the new rows.
	 */
	private void registerActivity(String path) {
		displayNames = new ArrayList<String>();
		fullPaths = new ArrayList<String>();
		imagePaths.clear();
		File searchDir = new File(path);
		File[] files = searchDir.listFiles();
		// File sorts by pathname, so rows and imagePaths come out in name order.
		Arrays.sort(files);
		// Below the root, a "../" row mapped to the parent path comes first, which keeps both
		// lists aligned with the rows.
		if (!path.equals(rootPath)) {
			displayNames.add("../");
			fullPaths.add(searchDir.getParent());
		}
		folderPaths = new ArrayList<String>();
		LinkedHashSet<String> set ;
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			fullPaths.add(file.getAbsolutePath());
			if (file.isDirectory()) {
				displayNames.add(file.getName() + "/");
				Logger.logTagged("DEBUG00", "[FileExplorerActivity] 폴더 풀네임- "+file.getAbsolutePath());
				//폴더 이름 짜르기
				String[] fileList = file.getAbsolutePath().split("/");
				String folderName = "";
				for (int j = 0; j < fileList.length-1; j++) {
					folderName += fileList[j]+"/";
				}
				Logger.logTagged("DEBUG00", "[FileExplorerActivity] 상위 폴더네임- "+folderName);
				//하위 폴더 패스
				folderPaths.add(file.getAbsolutePath());
				
				//부모 폴더네임				
				parentFolder = folderName;
				
			} else {
				displayNames.add(file.getName());
				// With no dot in the name pos is -1, so the whole name is taken as the extension.
				int pos = file.getName().lastIndexOf( "." );
				String ext = file.getName().substring( pos + 1 );
				if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp")) {
					imagePaths.add(file.getAbsolutePath());
					imageFolder = file.getParent();
				} 				
			}
		}
		
		// Subfolders are saved under the parent folder key found for the last directory in the
		// loop.
		if (folderPaths.size()>0) {
			set = new LinkedHashSet<String>();
			set.addAll(folderPaths);
			Preferences.putStringSet(parentFolder, set);
			Logger.logTagged("DEBUG00", "[FileExplorerActivity] 저장된 폴더 리스트 folderName - "+parentFolder+"  리스트 : "+Preferences.getStringSet(parentFolder, null));
		}
		
		// imageFolder is set only when an image was found; the set is stored under the folder
		// path, the key the bookmark dialog later looks up.
		if (!TextUtils.isEmpty(imageFolder)) {
			set = new LinkedHashSet<String>();
			set.addAll(imagePaths);
			Preferences.putStringSet(imageFolder, set);
			Logger.logTagged("DEBUG00", "[FileExplorerActivity] 저장된 만화 리스트- "+Preferences.getStringSet(imageFolder, null));
			// Resume data is read from keys made of the folder path plus a suffix; the
			// viewer-layout setting defaults to 2 when none is stored.
			int lastPosition = Preferences.getInt(imageFolder+"lastPosition", 0);
			int lastPositionViewSet = Preferences.getInt(imageFolder+"lastPositionViewSet", 2);
			Logger.logTagged("DEBUG00", "[FileExplorerActivity] 폴더별 이어보기 포지션 "+imageFolder+"lastPosition:  "+lastPosition+"    "+imageFolder+"lastPositionViewSet : "+lastPositionViewSet);
			
			if (lastPosition!=0 && set!=null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("이어보기 알림");
				// Setting Dialog Message
				alertDialog.setMessage("기존에 보던 페이지가 있습니다\n\n이어서 보시겠습니까?");
				alertDialog.setCancelable(false);
				final int nowPosition = lastPosition;
				final int viewSet = lastPositionViewSet;
				alertDialog.setPositiveButton("이어보기",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Preferences.putInt("viewSet", viewSet);
						Intent intent = new Intent(FileExplorerActivity.this, ViewPagerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("nowPosition", nowPosition);
						// The stored position is passed on as it is, unlike the onCreate prompt,
						// which adds 1.
						intent.putStringArrayListExtra("arrPicList", imagePaths);
						startActivity(intent);
					}
				});
				// on pressing cancel button
				alertDialog.setNegativeButton("아니오",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Showing Alert Message
				alertDialog.show();
			}
			// Cleared so a later listing without images does not store or prompt for this folder
			// again.
			imageFolder = "";
		}
		adapter = new FileListAdapter(getApplicationContext());
		fileList.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		Logger.logTagged("DEBUG00", "[FileExplorerActivity] 뒤로가기 path : "+Preferences.getStringOr("backPos", rootPath));
		String backPath = Preferences.getStringOr("backPos", rootPath);
		if (!backPath.equals(rootPath)) {
			File searchDir = new File(backPath);
			Preferences.putString("backPos", searchDir.getParent());
			registerActivity(searchDir.getParent());
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileexplorer);

		bindTitlebar(R.id.event_titlebar);
		titlebar.setLeftText("책갈피");
		titlebar.setRightVisibility(View.INVISIBLE);
		titlebar.setTitle(getResources().getString(R.string.zipFolder));
		titlebar.setOnClickListener(this);

		fileList = (ListView) findViewById(R.id.lvFileControl);

		// openedPath must be set before extraction starts, since ZipExtractTask reads it when it
		// is constructed.
		openedPath = getIntent().getStringExtra("filePath");		
		referrer = getIntent().getStringExtra("refer");
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		File file = new File(openedPath);
		// For a path containing "ToDiskZip", zipDir is the archive itself and the extension is cut
		// off to extract next to it: ".../ToDiskZip/book.zip" gives ".../ToDiskZip/book".
		if (openedPath.contains("ToDiskZip")) {
			zipDir = new File(openedPath);
			int pos = openedPath.lastIndexOf(".");
			extractPath = openedPath.substring(0, pos);
		} else {
			// Otherwise the archive is extracted into a folder under the root named after the
			// file, extension included, e.g. "book.zip" gives rootPath/book.zip; if that folder
			// exists, extraction is skipped.
			fileName = file.getName();
			zipDir = new File(rootPath + "/" + fileName);
			extractPath = rootPath + File.separator + fileName;
		}

		if (!zipDir.isDirectory()) {
			new ZipExtractTask().execute(new Void[0]);
		} else {
			// Coming back from the viewer reopens the archive path; every other entry shows the
			// root.
			registerActivity("viewPager".equals(referrer) ? openedPath : rootPath);
			//마지막으로 보던 페이지가 있으면 물어보고 이어보기
			Set<String> lastViewerSet = Preferences.getStringSet("lastViewer", null);
			String lastViewerTitle = Preferences.getStringOr("lastViewerTitle", "");
			int lastViewerPosition = Preferences.getInt("lastViewerPosition", 0);
			int lastViewerViewSet = Preferences.getInt("lastViewerViewSet", 0);				
			Logger.logTagged("DEBUG00", "[FileExplorerActivity] 마지막으로 봤던 페이지 가져오기 lastViewerPosition : "+lastViewerPosition+" lastViewerViewSet :  "+lastViewerViewSet+" set"+lastViewerSet);				
			
			// The global resume prompt needs a stored position above 0 and a saved image set, and
			// is skipped when returning from the viewer.
			if(lastViewerPosition > 0 && lastViewerSet!=null && !"viewPager".equals(referrer)) {
				// A Preferences string set has no guaranteed order, so the paths are copied and
				// sorted to get page order back.
				imagePaths = new ArrayList<String>(lastViewerSet);
				Collections.sort(imagePaths);
				Logger.logTagged("DEBUG00", "[FileExplorerActivity] 기존에 보던 페이지 "+(lastViewerPosition+1)+" ==="+imagePaths.size());
				
				//제목이 없으면 기본 문구 사용
				String message = "마지막에 보던 페이지가 있습니다\n\n이어서 보시겠습니까?";
				// The stored title, when present, is put into the message in place of the default
				// text.
				if(!TextUtils.isEmpty(lastViewerTitle)) {						
					message = "마지막에\n"+lastViewerTitle+"를 보셨습니다\n\n이어서 보시겠습니까?";
				}
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("페이지 알림");
				// Setting Dialog Message
				alertDialog.setMessage(message);
				alertDialog.setCancelable(false);
				final int nowPosition = lastViewerPosition;
				final int viewSet = lastViewerViewSet;
				alertDialog.setPositiveButton("이어보기",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Preferences.putInt("viewSet", viewSet);
						Intent intent = new Intent(FileExplorerActivity.this, ViewPagerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The stored position is 0-based and already in pages of the saved
						// viewSet; nowPosition is 1-based.
						intent.putExtra("nowPosition", nowPosition+1);
						intent.putStringArrayListExtra("arrPicList", imagePaths);
						startActivity(intent);
					}
				});
				// on pressing cancel button
				alertDialog.setNegativeButton("아니오",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Showing Alert Message
				alertDialog.show();
			}
		}

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// which is the row index and picks the matching path, the "../" row included.
				File file = new File(fullPaths.get(which));
				if (file.isDirectory()) {
					if (file.canRead()) {
						// Saving the opened folder is what lets onBackPressed step back up from
						// it.
						Preferences.putString("backPos", fullPaths.get(which));
						registerActivity(fullPaths.get(which));
					} else {
						Toast.makeText(FileExplorerActivity.this.context, "파일이 없습니다.", Toast.LENGTH_SHORT).show();
					}
				} else {		
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					Uri uri = Uri.fromFile(file);
					String contentUri = file.getAbsolutePath();
					String ext = AppCommon.getExtension(contentUri);	
					if (ext.equalsIgnoreCase("zip")) {
						Logger.logTagged("DEBUG00", "zip 파일 클릭 - "+fullPaths.get(which));
						// A nested ZIP opens a new instance of this activity with its path and no
						// "refer" extra, so that instance extracts it.
						Intent explorer = new Intent(FileExplorerActivity.this, FileExplorerActivity.class);
						explorer.putExtra("filePath", fullPaths.get(which));
						explorer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(explorer);
						return;
					} else if (ext.equalsIgnoreCase("alz") || ext.equalsIgnoreCase("egg") || ext.equalsIgnoreCase("rar") || ext.equalsIgnoreCase("7Z")) {
						Logger.logTagged("DEBUG00", "ALZ EGG RAR 7Z 파일 클릭 - "+fullPaths.get(which));
						String packageName = "org.joa.zipperplus7";
						// Other archive types go to one external app through an explicit
						// component; if its launcher is missing, a store page for it opens.
						boolean appInstalled = AppCommon.hasLauncherApp(packageName);			
						if (appInstalled) {
							Logger.logTagged("DEBUG00", "지퍼앱 있음 - "+fullPaths.get(which));
							Intent zipperintent = new Intent(Intent.ACTION_VIEW); 
							ComponentName cn = new ComponentName("org.joa.zipperplus7", "org.test.flashtest.webbrowser.UnArchiveOpenActivity");
							zipperintent.setComponent(cn); 
							Uri filePath = Uri.fromFile(file);
							zipperintent.setDataAndType(filePath, "application/zip");
							startActivity(zipperintent);
							Logger.logTagged("DEBUG00", "지퍼앱 호출 - "+fullPaths.get(which));
						}
						else {
							Toast.makeText(FileExplorerActivity.this, "지퍼앱을 설치하신 후 이용해 주세요.", Toast.LENGTH_SHORT).show();
							Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.joa.zipperplus7"));
							startActivity(intent2);
						}
						return;
					}
					
					if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp")) {
						Logger.logTagged("DEBUG00", "[FileExplorerActivity] 클릭 이미지 위치 "+imagePaths.indexOf(fullPaths.get(which)));
						Intent viewerActivity = new Intent(FileExplorerActivity.this, ViewPagerActivity.class);
						viewerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The viewer position is 1-based: the third image in imagePaths gives 3.
						// Clicking an image that is in fullPaths but not in imagePaths would give
						// 0.
						viewerActivity.putExtra("nowPosition", imagePaths.indexOf(fullPaths.get(which)) + 1);
						viewerActivity.putStringArrayListExtra("arrPicList", imagePaths);
						viewerActivity.putExtra("changePostion", 1);
						startActivity(viewerActivity);
						return;
					} else {
						// Each known extension gets a MIME type; an unknown extension leaves the
						// intent without data or type.
						if (ext.equalsIgnoreCase("mp4")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "video/*");					
						} else if (ext.equalsIgnoreCase("mp3")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "audio/*");
						} else if (ext.equalsIgnoreCase("txt")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "text/*");
						} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "application/msword");
						} else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "application/vnd.ms-excel");
						} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
						} else if (ext.equalsIgnoreCase("pdf")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "application/pdf");
						} else if (ext.equalsIgnoreCase("hwp")) {
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "application/haansofthwp");
						}
					}
					
					// Looks for an app that handles the intent and shows a toast when none does,
					// so startActivity is not called without a handler.
					PackageManager pm = AppCommon.getActivity().getPackageManager();
					List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
					if (appList.size() == 0) {
						Toast.makeText( AppCommon.getActivity(), file.getName() + "을 확인할 수 있는 앱이 설치되지 않았습니다.", Toast.LENGTH_SHORT).show();
					} else {
						AppCommon.getActivity().startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Rows come from displayNames and fullPaths, so it must be replaced after those lists are
	 * rebuilt, as registerActivity does.
	 */
	private class FileListAdapter extends BaseListAdapter {
		private Context context;

		public FileListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return displayNames.size();
		}

		@Override
		public Object getItem(int i) {
			return displayNames.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// Only a null view is inflated; recycled rows are reused, so each branch below resets
			// whatever the previous row set.
			if (view == null) {
				LayoutInflater li = LayoutInflater.from(this.context);
				view = li.inflate(R.layout.fileexplorer_item, null);
			}
			
			View direct = view.findViewById(R.id.dirRl);
			TextView dirName = (TextView) view.findViewById(R.id.dirName);
			View file = view.findViewById(R.id.fileLl);

			File f = new File(fullPaths.get(i));
			// Directory and file sub-layouts are both set on every call, since a recycled row may
			// have shown the other kind.
			if (f.isDirectory()) {
				direct.setVisibility(View.VISIBLE);
				// The ".ToDiskZip" folder is shown under a fixed label instead of its name.
				dirName.setText(f.getName().equals(".ToDiskZip") ? "투디스크 문서함" : f.getName());
				file.setVisibility(View.GONE);
			} else {
				direct.setVisibility(View.GONE);
				file.setVisibility(View.VISIBLE);

				ImageView fileType = (ImageView) view.findViewById(R.id.fileType);
				TextView fileName = (TextView) view.findViewById(R.id.fileName);
				TextView fileSize = (TextView) view.findViewById(R.id.fileSize);

				fileName.setText(f.getName());
				fileSize.setText(AppCommon.formatSize(f.length()));

				int resId;
				String ext = AppCommon.getExtension(f.getName());
				if (ext.equalsIgnoreCase("mp3")) {
					resId = R.drawable.bxfile_file_icon_music;
				} else if (ext.equalsIgnoreCase("mp4")) {
					resId = R.drawable.bxfile_file_icon_video;
				} else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp")) {
					// Images show a thumbnail of the file itself through Glide and return before
					// the shared icon step.
					Glide.with(FileExplorerActivity.this.getApplicationContext()).load("file://" + fullPaths.get(i)).into(fileType);
					return view;
				} else if (ext.equalsIgnoreCase("txt")) {
					fileType.setImageResource(R.drawable.bxfile_file_txt);
					return view;
				} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
					resId = R.drawable.bxfile_file_doc;
				} else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
					resId = R.drawable.bxfile_file_xls;
				} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
					resId = R.drawable.bxfile_file_ppt;
				} else if (ext.equalsIgnoreCase("pdf")) {
					resId = R.drawable.bxfile_file_pdf;
				} else if (ext.equalsIgnoreCase("hwp")) {
					fileType.setImageResource(R.drawable.bxfile_file_txt);
					return view;
				} else {
					// Unknown types clear the icon so a recycled row does not keep the last row's
					// picture.
					fileType.setImageDrawable(null);
					return view;
				}
				fileType.setImageResource(resId);
			}
			return view;
		}
	}

	/**
	 * Runs extractZip off the UI thread, reports progress through updateProgress, and lists the
	 * root in onExtractFinished.
	 */
	public class ZipExtractTask extends BaseAsyncTask {

		/**
		 * Built when the task object is created, so openedPath has to be set by then.
		 */
		File zipFile = new File(openedPath);
		FileInputStream fis = null;
		/**
		 * Index of the last "/" in the current entry name, used to work out the entry's folder.
		 */
		int pos = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.logTagged("DEBUG00", "압축해제 시작  - "+openedPath);
			progressBar.setVisibility(View.VISIBLE);
		}

		protected Void extractZip(Void... params) {
			try {
				File extractDir = new File(extractPath);
				if (!extractDir.exists()){
					extractDir.mkdirs();
				}

				fis = new FileInputStream(zipFile);

				Logger.logTagged("DEBUG00", "압축해제 디렉토리리 - "+extractPath);

				// Used as the total size for the percentage; progress sums compressed entry sizes
				// against it.
				long fileSize = fis.available();
				long totalSize = 0;

				Logger.logTagged("DEBUG00", "압축해제 진행  - ");
				// 파일명은 EUC-KR 로 읽음
				ZipArchiveInputStream zipIs = new ZipArchiveInputStream(fis, "EUC-KR", false);
				ZipArchiveEntry entry = null;
				while ((entry = zipIs.getNextZipEntry()) != null) {
					File file = new File(extractDir, entry.getName());
					// Counted before the skip check, so skipped entries still move the progress.
					totalSize += entry.getCompressedSize();

					// 압축해제 폴더 밖을 가리키는 항목은 건너뜀
					if (!file.getCanonicalPath().startsWith(extractDir.getCanonicalPath() + File.separator)) {
						continue;
					}

					pos = entry.getName().lastIndexOf("/");
					// Creates the entry's parent folders first: "a/b/c.jpg" makes extractDir/a/b
					// before the file is written.
					if (pos != -1 && !new File(extractDir + File.separator +entry.getName().substring(0, pos)).exists()){
						File dire = new File(extractDir + File.separator +entry.getName().substring(0, pos));
						dire.mkdirs();
						Logger.logTagged("DEBUG00", "디렉토리면 디렉토리 만들기" + extractDir + File.separator +entry.getName().substring(0, pos));
					}
					if (!entry.isDirectory()) {
						final FileOutputStream fos = new FileOutputStream(file);
						final byte bytes[] = new byte[4096];

						int len;
						// read on the archive stream returns -1 at the end of the current entry,
						// so this copies one entry only.
						while ((len = zipIs.read(bytes)) != -1) {
							fos.write(bytes, 0, len);
						}
						// Percentage of compressed bytes read so far, sent once per file entry:
						// 2,500 of 10,000 gives 25.
						publishProgress(new Integer[]{Integer.valueOf((int) (totalSize * 100 / fileSize))});
						fos.close();
					}				
				}
				zipIs.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread after extraction, hides the progress bar, restores the title and
		 * shows the root listing.
		 */
		protected void onExtractFinished(Void result) {
			progressBar.setProgress(100);
			titlebar.setTitle(getResources().getString(R.string.zipFolder));
			progressBar.setVisibility(View.GONE);
			Logger.logTagged("DEBUG00", "압축해제 완료 ");
			registerActivity(rootPath);
		}

		@Override
		protected void onPostExecute(Object result) {
			onExtractFinished((Void) result);
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return extractZip((Void[]) arg0);
		}

		/**
		 * Turns the bar into a determinate 0 to 100 bar and shows the percentage in the title.
		 */
		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setIndeterminate(false);
			progressBar.setMax(100);
			titlebar.setTitle("압축해제 " + values[0] + "%");
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Integer[])values);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			// Each bookmark string holds fields joined by "#=": a folder path, a page number and a
			// viewer-layout value, e.g. "/a/b/book#=5#=2".
			Set<String> bookMarkSet = Preferences.getStringSet("bookMarkList", null);
			
			if (bookMarkSet != null) {
				List<String> arrayList = new ArrayList<String>(bookMarkSet);
				
				Collections.sort(arrayList);
				
				if (arrayList.size() > 0) {
					List<String> listItems = new ArrayList<String>();
					
					for (int i = 0; i < arrayList.size(); i++) {
						// The label is the last path segment plus the page: "/a/b/book#=5#=2"
						// shows "book- 5P".
						String[] bleak = arrayList.get(i).split("#=");
						String[] title = bleak[0].split("/");
						listItems.add(title[title.length-1]+"- "+bleak[1]+"P");
					}
					
					final CharSequence[] items = listItems.toArray(new String[listItems.size()]);
					final List<String> bookmarks = arrayList;
					// Reset to 0 to match the item checked first in the dialog, so the buttons
					// work even if no row is tapped.
					selectedBookmark = 0;

					AlertDialog dialog = new AlertDialog.Builder(FileExplorerActivity.this)
					.setTitle("책갈피 목록")
					.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedBookmark = which;
							Logger.logTagged("DEBUG00", "[FileExplorerActivity] 책갈피 초이스 : "+which);
						}
					})

					.setPositiveButton("보기", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							String[] bleak = bookmarks.get(selectedBookmark).split("#=");
							// The images are the set registerActivity stored under the bookmarked
							// folder path; a missing key gives an empty set and the toast below.
							Set<String> set = Preferences.getStringSet(bleak[0], new LinkedHashSet<String>());
							imagePaths = new ArrayList<String>(set);

							Collections.sort(imagePaths);
							Logger.logTagged("DEBUG00", "[FileExplorerActivity] 책갈피 만화 보기 리스트  singleChoice : "+selectedBookmark+"==="+bleak[0]+" 위치 : "+bleak[1]+" arrPicList: "+imagePaths);
							if(imagePaths.isEmpty()) {
								Toast.makeText(getApplicationContext(), "자료가 없습니다.", Toast.LENGTH_SHORT).show();
								return;
							}

							// Restores the bookmark's layout value through the same "viewSet" key
							// the resume prompts use before starting the viewer.
							Preferences.putInt("viewSet", Integer.parseInt(bleak[2]));
							Intent intent = new Intent(FileExplorerActivity.this, ViewPagerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							intent.putExtra("nowPosition", Integer.parseInt(bleak[1]));
							intent.putStringArrayListExtra("arrPicList", imagePaths);
							startActivity(intent);
						}
					}).setNegativeButton("삭제",	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Removes from the sorted copy the dialog was built from, so
								// selectedBookmark matches the shown row; the rest is written
								// back, or null when none remain.
								bookmarks.remove(selectedBookmark);
								if (bookmarks.size() > 0 ) {
									Set<String> set = new LinkedHashSet<String>();
									set.addAll(bookmarks);
									Preferences.putStringSet("bookMarkList",set);
								} else {
									Preferences.putStringSet("bookMarkList",null);
								}
								Toast.makeText(getApplicationContext(), "삭제 되었습니다.", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}

						}
					}).show();
				} else {
					Toast.makeText(getApplicationContext(), "책갈피 내역이 없습니다.", Toast.LENGTH_SHORT).show();
				}


			} else {
				Toast.makeText(getApplicationContext(), "책갈피 내역이 없습니다.", Toast.LENGTH_SHORT).show();
			}



			break;

		default:
			break;
		}

	}
}
