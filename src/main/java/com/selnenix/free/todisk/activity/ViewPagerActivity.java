/*
 * Shows a list of image files as pages in a full-screen pager, either one page per image or each
 * image split into two half-pages in either left-right or right-left order. The split mode comes
 * from the "viewSet" preference; the image list, start page and mode-change flags come from intent
 * extras. Changing the mode or jumping to a page does not rebind the pager: it starts a fresh
 * instance with a recomputed start page and finishes this one. Reaching the first page offers the
 * next or previous sibling folder, and pausing records the reading position in Preferences.
 */
package com.selnenix.free.todisk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.viewPager.AutoLoopPager;
import com.selnenix.free.todisk.viewPager.RecyclingPagerAdapter;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Built from extras set in onClick and read in onCreate, so the key names and meanings of
 * "nowPosition", "viewChange" and "changePostion" must match in both places.
 */
public class ViewPagerActivity extends Activity implements View.OnClickListener {


    /**
     * Takes columns 0 to width/2 - 1 using integer division; for a 101-pixel-wide image that is
     * columns 0 to 49.
     */
    public static Bitmap leftHalf(Bitmap source) {
        return Bitmap.createBitmap(source, 0, 0, source.getWidth() / 2, source.getHeight());
    }

    /**
     * Starts at width/2 and is width/2 wide, so for an odd width such as 101 it covers columns 50
     * to 99 and column 100 is not shown.
     */
    public static Bitmap rightHalf(Bitmap source) {
        return Bitmap.createBitmap(source, source.getWidth() / 2, 0, source.getWidth() / 2, source.getHeight());
    }

    /**
     * Its current item is a 0-based index into tempPaths, and the page labels add 1 to it.
     */
    private AutoLoopPager pager;   // 뷰 페이져
    /**
     * One entry per image file, in display order; replaced by the intent's list in onCreate and
     * passed unchanged to any restarted instance.
     */
    private ArrayList<String> picPaths = new ArrayList<>();
    /**
     * 1-based page number read from the intent; its meaning depends on viewChange and
     * changePosition, see onCreate.
     */
    private Integer nowPosition = 0;                             // 현재 아이템 위치
    /**
     * Milliseconds handed to the pager whenever auto-play is restarted after an image loads.
     */
    private Integer autoDuration = 3000;                        // 자동뷰 넘김 시간
    /**
     * Copied from the "viewSet" preference in onCreate and not changed afterwards; a mode change
     * restarts the activity instead.
     */
    private Integer viewSet=2;                                  //보기설정 0: 2개로 나눠보기 1: 2개로 나눠보기(역순) 2: 나누지 않기
    private long lastTime=0;
    /**
     * Stays false in the shown code, so the auto-play restart blocks in bindItem only run if
     * something sets it.
     */
    private Boolean autoPlayEnabled =false;                     //자동화면넘김
    private Boolean pausedFlag=false;

    /**
     * The pager's data: in split modes each image path appears twice (index 2k and 2k+1 are image
     * k); in unsplit mode it is the same list object as picPaths.
     */
    private ArrayList<String> tempPaths=new ArrayList<>();
    /**
     * 1-based page to open; onCreate subtracts 1 before moving the pager.
     */
    private int startPosition=1;                              // 화면보기시 시작 포지션값
    private int viewChange=0;                                 //1: 보기설정 변경 후, 2: 페이지 이동 후 시작
    private int changePosition=0;                             //이전 보기설정이 나누지 않기였으면 1

    /**
     * Loaded from the "bookMarkList" preference only when a bookmark is added, and emptied again
     * after a save.
     */
    private ArrayList<String> bookMarks =new ArrayList<>();
    /**
     * Sorted sibling folders of the current folder, filled when the first page is selected.
     */
    private ArrayList<String> folderList =new ArrayList<>();

    /**
     * Replaced on every image load, so it only refers to the most recently loaded page.
     */
    private PhotoViewAttacher attacher;


    /**
     * Holds the go, prev, next and settings controls; onConfigurationChanged shows it in portrait
     * and hides it in landscape.
     */
    private LinearLayout bottomMenu;                              // 하단메뉴 (세로보기일때만)
    private Button goButton;
    private Button prevButton;
    private Button nextButton;
    private Button setButton;
    private TextView titleView;
    private TextView pageView;
    private EditText pageInput;
    /**
     * Finishes directly, so onPause still runs and stores the reading position.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Handles the four bottom-menu buttons; page jumps and mode changes both restart the activity
     * with new extras rather than editing the current pager.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go:
                // The jump limit counts half-pages in split modes, so 10 images allow pages 1 to
                // 20 there but only 1 to 10 unsplit.
                int pageCount=picPaths.size();
                if (viewSet != 2) {
                    pageCount = picPaths.size() * 2;
                }
                // An empty field shows a message and stops before the text reaches parseInt.
                if(TextUtils.isEmpty(pageInput.getText().toString())){
                    Toast.makeText(getApplicationContext(),R.string.not_page_num , Toast.LENGTH_LONG).show();
                }else if(Integer.parseInt(pageInput.getText().toString())>pageCount){
                    Toast.makeText(getApplicationContext(), R.string.over_page_num, Toast.LENGTH_LONG).show();
                }else {
                    Logger.logTagged("DEBUG00", "[ViewPagerActivity] 페이지 이동 : " + pageInput.getText().toString() + " arrPicList: "+picPaths);
                    Intent intent = new Intent(ViewPagerActivity.this,ViewPagerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With viewChange 2, onCreate uses this number as the start page without
                    // conversion, so it must be in the current mode's page numbering.
                    intent.putExtra("nowPosition",Integer.parseInt(pageInput.getText().toString()));
                    intent.putStringArrayListExtra("arrPicList",picPaths);
                    intent.putExtra("viewChange",2);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btn_prev:
                // The label is rebuilt from the pager's item after the move, as 1-based index over
                // tempPaths.size().
                pager.moveToPrev(pager.getCurrentItem());
                pageView.setText(pager.getCurrentItem()+1 +"/"+tempPaths.size());
                Logger.logTagged("DEBUG00", "[ViewPagerActivity] 현재 아이템 : " + pager.getCurrentItem());
                break;
            case R.id.btn_next:
                pager.moveToNext(pager.getCurrentItem());
                pageView.setText(pager.getCurrentItem()+1 +"/"+tempPaths.size());
                Logger.logTagged("DEBUG00", "[ViewPagerActivity] 현재 아이템 : " + pager.getCurrentItem());
                break;
            // Offers a dialog with two actions: item 0 opens the split-mode chooser, and any other
            // item adds a bookmark.
            case R.id.btn_set:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(R.drawable.app_icon);
                alertDialogBuilder.setTitle("만화 뷰어");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ViewPagerActivity.this, android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add("보기 설정");
                arrayAdapter.add("책갈피 하기");
                alertDialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        if (i == 0) {
                            CharSequence[] items = {"2개로 나눠보기", "2개로 나눠보기(역순)", "나누지 않기"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(ViewPagerActivity.this);
                            // Preselects the stored mode and falls back to 2 (unsplit) when none
                            // is stored.
                            builder.setTitle("보기 설정").setSingleChoiceItems(items, Preferences.getInt("viewSet", 2), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Read before the write below so the restart can tell whether
                                    // the previous mode was unsplit.
                                    int prevValue = Preferences.getInt("viewSet", 2);
                                    // Choosing the mode already in use does nothing and leaves the
                                    // chooser open.
                                    if (Preferences.getInt("viewSet", 2) != which) {
                                        Preferences.putInt("viewSet", which);
                                        Logger.logTagged("DEBUG00", "[ViewPagerActivity] 보기설정 선택값 : " + which+" 저장값  :"+Preferences.getInt("viewSet", 0));
                                        // Converts the 0-based index to a 1-based page in the old
                                        // mode; onCreate turns it into the new mode's page.
                                        int shiftPage = pager.getCurrentItem() + 1;



                                        //나누지 않기로 바꿀 때 홀수 위치(나눈 페이지의 뒷쪽)면 한 칸 앞 페이지로
                                        if(which==2&&pager.getCurrentItem()%2==1){
                                            shiftPage=shiftPage-1;
                                        }

                                        // Example from split to unsplit: index 5 (second half of
                                        // image 3) gives shiftPage 6 - 1 = 5, and onCreate
                                        // computes 5/2 + 1 = 3, image 3.
                                        Intent intent = new Intent(ViewPagerActivity.this, ViewPagerActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("nowPosition", shiftPage);
                                        intent.putStringArrayListExtra("arrPicList", picPaths);
                                        intent.putExtra("viewChange", 1);
                                        // Set only when leaving unsplit mode, which tells onCreate
                                        // to double the page; split-to-split changes keep the same
                                        // page number because both split modes use the same
                                        // half-page positions.
                                        if (prevValue == 2) {
                                            intent.putExtra("changePostion", 1);
                                        }
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }).setNegativeButton("취소", null).show();
                        } else {
                            //책갈피 기능
                            File firstFile = new File(picPaths.get(0));
                            // A missing set leaves bookMarks as it was, which is the empty list
                            // after construction or after the last save.
                            Set<String> preSet = Preferences.getStringSet("bookMarkList", null);
                            if (preSet != null) {
                                bookMarks = new ArrayList<>(preSet);
                                Collections.sort(bookMarks);
                            }
                            // The key is folder path, 1-based page and mode joined by "#=", so the
                            // same page saved under a different mode is a separate bookmark.
                            String bookMarkFolderName = firstFile.getParent() + "#=" + (pager.getCurrentItem() + 1) + "#=" + String.valueOf(viewSet);
                            Logger.logTagged("DEBUG00", "[ViewPagerActivity] 책갈피 이름  :" + bookMarkFolderName);
                            // An exact string match blocks duplicates before the list is written
                            // back.
                            int position = bookMarks.indexOf(bookMarkFolderName);
                            if (position > -1) {
                                Toast.makeText(getApplicationContext(), "이미 책갈피에 있습니다!.", Toast.LENGTH_SHORT).show();
                            } else {
                                Logger.logTagged("DEBUG00", "[ViewPagerActivity] 책갈피 입력전 리스트  :" + String.valueOf(bookMarks));
                                bookMarks.add(bookMarkFolderName);
                                Logger.logTagged("DEBUG00", "[ViewPagerActivity] 책갈피 입력후 리스트  :" + String.valueOf(bookMarks));
                                // Copied into a new LinkedHashSet so the stored set keeps the
                                // sorted order plus the new entry at the end.
                                LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
                                linkedHashSet.addAll(bookMarks);
                                Preferences.putStringSet("bookMarkList", linkedHashSet);

                                Toast.makeText(getApplicationContext(), "책갈피에 저장 되었습니다.", Toast.LENGTH_SHORT).show();
                                Logger.logTagged("DEBUG00", "[ViewPagerActivity] 책갈피  :" + Preferences.getStringSet("bookMarkList", null) + " ---" + String.valueOf(bookMarks));
                                // Emptied so the next bookmark reloads the stored set instead of
                                // reusing this list.
                                bookMarks = new ArrayList<>();
                            }
                        }

                    }
                });
                alertDialogBuilder.show();
                break;

        }

    }


    /**
     * Maps pager positions to images in tempPaths; bindItem picks full image or one half from
     * viewSet and the position's parity.
     */
    private class ImagePagerAdapter extends RecyclingPagerAdapter<ImagePagerAdapter.ImageViewHolder> {
        /**
         * Assigned from tempPaths in onCreate before the adapter is attached to the pager.
         */
        public List<String> paths;

        /**
         * A null path list counts as zero pages.
         */
        @Override
        protected int getCount() {
            if (paths == null) {
                return 0;
            } else {
                return paths.size();
            }

        }

        protected ImageViewHolder createItem(ViewGroup parent) {
            // Inflated with no parent, so the item is created without layout params from the
            // pager.
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_viewpager, null);
            return new ImageViewHolder(item);
        }


        /**
         * Empty, so a recycled holder keeps its old bitmap until the next load replaces it.
         */
        @Override
        protected void recycleItem(ImageViewHolder holder) {
        }

        /**
         * Updates the page label and starts an asynchronous Glide load into the holder's
         * ImageView; the view is filled only when the load finishes.
         */
        @Override
        protected void bindItem(final ImageViewHolder holder, final int position) {
            Logger.logTagged("DEBUG00", "[ViewPagerActivity] onBindViewHolder 이미지 로딩 포지션- " + position + " 데이터 개수 : " + getCount() + " autoLoopPager.getCurrentItem() : " + pager.getCurrentItem() + " nowPosition : " + nowPosition);

            // Uses the pager's current item rather than the bound position, so the label reflects
            // the visible page even while a neighbouring page is being bound.
            if((pager.getCurrentItem()+1)==paths.size()){
                pageView.setText(paths.size()+"/"+paths.size());
            }else{
                pageView.setText((pager.getCurrentItem()+1) +"/"+paths.size());
            }

            //이미지 로딩
            if(viewSet!=2){

                // Both halves come from the same file, since positions 2k and 2k+1 hold the same
                // path.
                if(position %2==0){
                    // 짝수 위치: 보기설정 0이면 왼쪽 반, 아니면 오른쪽 반
                    Glide.with(getApplicationContext())
                            .load("file://" + paths.get(position))
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Restarts auto-play with autoDuration so the timer counts
                                    // from when the image appears.
                                    if(autoPlayEnabled){
                                        pager.setAutoPlay(false);
                                        pager.setAutoDuration(autoDuration);
                                        pager.setAutoPlay(true);
                                    }
                                    // A new attacher is made on each load, and the bitmap is set
                                    // after update, so zoom state resets per load.
                                    attacher = new PhotoViewAttacher(holder.imageView);
                                    attacher.update();
                                    // Mode 0 shows the left half at the even position; mode 1
                                    // shows the right half there.
                                    if(viewSet==0){
                                        holder.imageView.setImageBitmap(leftHalf(resource));
                                    }else{
                                        holder.imageView.setImageBitmap(rightHalf(resource));
                                    }

                                }
                            });

                }else {
                    // 홀수 위치: 보기설정 0이면 오른쪽 반, 아니면 왼쪽 반
                    Glide.with(getApplicationContext())
                            .load("file://" + paths.get(position))
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if(autoPlayEnabled){
                                        pager.setAutoPlay(false);
                                        pager.setAutoDuration(autoDuration);
                                        pager.setAutoPlay(true);
                                    }
                                    attacher = new PhotoViewAttacher(holder.imageView);
                                    attacher.update();
                                    // The mirror of the even branch: mode 0 gives the right half,
                                    // mode 1 the left half, so each image's two halves appear in
                                    // opposite orders in the two modes.
                                    if(viewSet==0){
                                        holder.imageView.setImageBitmap(rightHalf(resource));
                                    }else{
                                        holder.imageView.setImageBitmap(leftHalf(resource));
                                    }

                                }
                            });
                }//end if 홀짝
            }else{
                // Unsplit mode loads the whole image through Glide's normal drawable path; the
                // listener only reacts to the result.
                Glide.with(getApplicationContext())
                        .load("file://" + paths.get(position))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                Logger.logTagged("DEBUG00", "[ViewPagerActivity] onBindViewHolder 이미지 로딩 succes!!");
                                if(autoPlayEnabled){
                                    pager.setAutoPlay(false);
                                    pager.setAutoDuration(autoDuration);
                                    pager.setAutoPlay(true);
                                }
                                attacher = new PhotoViewAttacher(holder.imageView);
                                attacher.update();
                                // Returning false lets Glide put the drawable into the ImageView
                                // itself.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                Logger.logError("DEBUG00", "[ViewPagerActivity] onBindViewHolder 이미지 로딩 error!!");

                                // Returning false leaves failure handling to Glide, so the
                                // ImageView is not set by this listener.
                                return false;
                            }
                        })
                        .into(holder.imageView);



            }
        }


        /**
         * Caches the page's ImageView so bindItem does not search the view again.
         */
        public class ImageViewHolder extends RecyclingPagerAdapter.ItemHolder {

            protected ImageView imageView;

            protected ImageViewHolder(View item) {
                super(item);
                imageView = (ImageView) item.findViewById(R.id.view_img);
            }
        }
    }

    /**
     * Runs only for configuration changes the activity handles itself, and toggles the bottom menu
     * by orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 세로보기
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            Logger.logTagged("DEBUG00", "세로 전환");
            bottomMenu.setVisibility(View.VISIBLE);

        }
        // 가로 보기
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Logger.logTagged("DEBUG00", "가로 전환");

            // 바텀 메뉴 숨기기
            bottomMenu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen and keep-screen-on are set on the window so the display neither shows the
        // status bar nor sleeps while reading.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_viewpager);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        picPaths.clear();
        Intent getIntent = getIntent();
        // Replaces the list cleared above; the code after this requires a non-empty list because
        // it reads item 0.
        picPaths = getIntent.getStringArrayListExtra("arrPicList");
        // Bundle.getInt returns 0 for a missing key, so an absent viewChange or "changePostion"
        // reads as 0.
        nowPosition = getIntent.getExtras().getInt("nowPosition");
        viewChange=getIntent.getExtras().getInt("viewChange");
        changePosition = getIntent.getExtras().getInt("changePostion");

        // Read here, so a restarted instance picks up a mode just saved by the settings dialog.
        viewSet=Preferences.getInt("viewSet",2);
        Logger.logTagged("DEBUG00", "[ViewPagerActivity] 현재 viewSet : " + viewSet);
        bottomMenu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
        goButton = (Button) findViewById(R.id.btn_go);
        goButton.setOnClickListener(this);
        prevButton = (Button) findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        setButton = (Button) findViewById(R.id.btn_set);
        setButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_title);
        pageView = (TextView) findViewById(R.id.tv_page);
        pageInput = (EditText) findViewById(R.id.et_page);
        // The folder holding the first image supplies the title shown at the top.
        File firstFile = new File(picPaths.get(0));
        titleView.setText(firstFile.getParentFile().getName());

        pager = (AutoLoopPager) findViewById(R.id.autoPager);
        pager.setAspectRatio(16f / 9f);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        startPosition=nowPosition;
        // Each image is added twice so one file can fill two pager positions.
        if(viewSet!= 2){
            //한 이미지를 두 페이지로 나눠 보여주므로 두 번씩 추가
            for(int i=1;i<=picPaths.size();i++){
                tempPaths.add(picPaths.get(i-1));
                tempPaths.add(picPaths.get(i-1));
            }

            // When coming from unsplit mode, page n becomes half-page 2n - 1; page 3 becomes page
            // 5, index 4, the first half of image 3.
            if(viewChange != 2&&changePosition==1){
                startPosition = (nowPosition * 2)-1;
            }
        }else{
            // Shares the same list object, so tempPaths.size() equals the image count.
            tempPaths =picPaths;
            // When coming from a split mode, half-page n becomes image n/2 + 1; page 5 gives 5/2 +
            // 1 = 3.
            if(viewChange != 2&&viewChange==1){
                startPosition = (nowPosition /2)+1;
            }
        }

        // The adapter must have its paths before setAdapter so the first getCount sees the full
        // list.
        adapter.paths = tempPaths;
        pager.setAdapter(adapter);


        // Moved after the adapter is set, converting the 1-based start page to an index.
        pager.moveTo(startPosition-1);
        // Registered after the initial move.
        pager.setOnPageChangedListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int position) { }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageSelected(int i) {
                Logger.logTagged("DEBUG00", "[ViewPagerActivity] 현재 위치 : " + (i) + " arrTempList.size() : " + tempPaths.size());
                // Only index 0 triggers the sibling-folder dialog, whichever direction the user
                // reached it from.
                if(i==0){
                    File firstFile = new File(picPaths.get(0));
                    String searchFolder="";
                    //상위 폴더 경로 만들기
                    String []arrPaths=firstFile.getParent().split("/");
                    for(int j=0;j < arrPaths.length-1;j++){
                        searchFolder+=arrPaths[j]+"/";
                    }
                    // A missing set leaves folderList from the previous selection, or empty the
                    // first time.
                    Set<String> preSet = Preferences.getStringSet(searchFolder, null);
                    if(preSet!=null) {
                        folderList = new ArrayList<> (preSet);
                        Collections.sort(folderList);
                    }
                    // Captured as final for the dialog callbacks; -1 means the current folder is
                    // not in the list.
                    final int position = folderList.indexOf(firstFile.getParent());
                    Logger.logTagged("DEBUG00", "[ViewPagerActivity] 현제 폴더 위치 : " + folderList.indexOf(firstFile.getParent()));
                    //연속보기
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ViewPagerActivity.this);
                    alertDialogBuilder.setIcon(R.drawable.app_icon);
                    alertDialogBuilder.setTitle("연속 보기");
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ViewPagerActivity.this, android.R.layout.select_dialog_item);
                    arrayAdapter.add("다음화 보기");
                    arrayAdapter.add("이전화 보기");
                    alertDialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                            if (i==0) {
                                // The check fails when position is the last index; with 5 folders
                                // and position 4, 4 + 2 > 5, so there is no next folder.
                                if (position + 2 >folderList.size()) {
                                    Toast.makeText(getApplicationContext(), "다음화가 없습니다.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(ViewPagerActivity.this, FileExplorerActivity.class);
                                    // CLEAR_TOP takes the user back to an existing file explorer
                                    // instance if one is on the stack, with the folder path and
                                    // "refer" flag as extras.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("filePath", folderList.get(position + 1));
                                    intent.putExtra("refer", "viewPager");
                                    startActivity(intent);
                                    finish();
                                    Logger.logError("DEBUG00", "[ViewPagerActivity] 다음화 폴더 : " + folderList.get(position + 1));
                                }
                            }else{
                                // 목록에 없는 폴더(-1)도 이전화가 없는 것으로 처리
                                if(position<=0){
                                    Toast.makeText(getApplicationContext(), "이전화가 없습니다.", Toast.LENGTH_SHORT).show();
                                }else{
                                        // Same hand-off as the next-folder branch, using the
                                        // folder just before the current one in sorted order.
                                        Intent intent = new Intent(ViewPagerActivity.this,FileExplorerActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("filePath", folderList.get(position-1));
                                        intent.putExtra("refer", "viewPager");
                                        startActivity(intent);
                                        finish();
                                        Logger.logError("DEBUG00", "[ViewPagerActivity] 이전화 폴더 : " + folderList.get(position - 1));
                                }
                            }//end if
                        }
                    });
                    alertDialogBuilder.show();
                }//end if 폴더조사
            }
        });

    }

    /**
     * Runs on every pause, including finish and restarts, so the saved position always matches the
     * most recent page shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The stored set keeps the images in viewing order because LinkedHashSet preserves
        // insertion order.
        File firstFile = new File(picPaths.get(0));
        //이전 페이지 저장
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
        linkedHashSet.addAll(picPaths);
        Preferences.putStringSet("lastViewer",linkedHashSet);
        Preferences.putString("lastViewerTitle",firstFile.getParentFile().getName());
        Preferences.putString("lastViewerPath",firstFile.getParent());
        // The global position is stored as a 0-based index, while the per-folder "lastPosition"
        // below is stored 1-based, so readers must treat the two differently.
        Preferences.putInt("lastViewerPosition",pager.getCurrentItem());
        Preferences.putInt("lastViewerViewSet",viewSet);
        Logger.logTagged("DEBUG00", "[ViewPagerActivity] 마지막으로 봤던 페이지 저장- Constants.lastViewerTitle : " + firstFile.getParentFile().getName()+" autoLoopPager.getCurrentItem() : " + pager.getCurrentItem() + " nowPosition : " + nowPosition);
        //폴더별 페이지 마지막 위치 저장함
        Preferences.putInt(firstFile.getParent()+"lastPosition", pager.getCurrentItem()+1);
        // The mode is saved with each position because a page number means different images in
        // split and unsplit modes.
        Preferences.putInt(firstFile.getParent()+"lastPositionViewSet",viewSet);
        Logger.logTagged("DEBUG00", "[ViewPagerActivity] 각폴더 이어보기 저장-"+firstFile.getParent()+"lastPosition : " + Preferences.getInt(firstFile.getParent()+"lastPosition",2) + " lastViewSet : "+Preferences.getInt(firstFile.getParent()+"lastPositionViewSet",2));

    }

}
