/*
 * Runs a daily attendance roulette for the logged-in user. onCreate closes the screen when no id
 * is stored. Otherwise LoadBoardTask decodes and downscales the wheel image off the UI thread and
 * then calls registerActivity, which asks the server about today's attendance. On an open day the
 * server's prize angle, name and code are kept in fields until the spin button plays a 10-second
 * rotation to that angle. The rotation's end handler posts the result through submitAttendance,
 * which resets the button if the post fails. On a finished day the wheel is set straight to the
 * stored angle.
 */
package com.selnenix.free.todisk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.request.AttendanceGetRequest;
import com.selnenix.free.todisk.request.AttendanceSetRequest;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.text.NumberFormat;
import java.util.Calendar;

public class AttendanceActivity extends BaseActivity implements View.OnClickListener{
	
	
    private ImageView wheelView; 				// 룰렛
    private TextView itemNameView; 			// 당첨 항목 명
    private Button rotateButton; 				// 룰렛 회전 버튼
    private Bitmap boardBitmap; 					// 룰렛 비트맵
    private float startAngle = 0f; 				// 시작 각도
    private float targetAngle = 0f; 				// 종료 각도 ( 지정된 항목의 각도 )
    private String itemName = ""; 				// 당첨 항목명
    private String itemId = ""; 					// 당첨 항목코드
    
    /**
     * The cap is in dp, not pixels; scaleBoardBitmap converts it with dpToPx so the wheel keeps
     * the same physical height across screen densities.
     */
    private final int maxBoardHeight = 300; 			// 룰렛 최대 높이
    /**
     * Participant figure shown before spinning, computed in registerActivity from the time of day
     * plus the server count.
     */
    private int attendeeCount = 0;
    
    
    /**
     * dip를 pixel로 변환 함
     */
    public static float dpToPx(float dp, Context context){
    	Resources resources = context.getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	// Scales by density relative to the 160 dpi baseline, so at 480 dpi 300 dp becomes 300 * 3
    	// = 900 px.
    	return dp * (metrics.densityDpi / 160f);
    }
    
    
    /**
     * 룰렛 비트맵(이미지) 스케일링
     */
	private Bitmap scaleBoardBitmap(final Bitmap bitmap){
    	
    	// Only the height is limited and the aspect ratio is kept; an image no taller than the cap
    	// is returned as the same object, unscaled.
    	int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();		
		
		int maxHeight = (int) dpToPx(maxBoardHeight, getApplicationContext());
		int maxWidth;
		Bitmap scaledBitmap = bitmap;
		
		// 세로 사이즈만 제한 함
		while (bitmapHeight > maxHeight) {
			// Width follows the height ratio: a 1200x1200 source with a 900 px cap gives
			// 1200*900/1200 = 900, so one pass yields 900x900 and the loop ends. Each pass
			// rescales from the original bitmap.
			maxWidth = bitmapWidth * maxHeight / bitmapHeight;
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
			
			bitmapHeight = scaledBitmap.getHeight();
			bitmapWidth = scaledBitmap.getWidth();				
		}
		
		return scaledBitmap;
    }

    
    /**
     * 룰렛 회전
     */
    private void spinRoulette(){
    	
    	// 비트맵, 레이아웃 작업은 UI Thread에서만 해야함!!!
    	runOnUiThread(new Runnable() {			
			@Override
			public void run() {

				// Spins from 0 to the prize angle supplied by the server in registerActivity;
				// targetAngle stays 0 until that response arrives.
				float toDegree = targetAngle;
		    	RotateAnimation rotate = new RotateAnimation(0f, toDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		    	rotate.setDuration(10 * 1000);
		    	rotate.setFillEnabled(true);
		    	// Fill-after keeps the wheel at the final angle when the 10-second animation ends,
		    	// instead of snapping back to the start.
		    	rotate.setFillAfter(true);              
		    	wheelView.startAnimation(rotate);
		    	
		    	rotate.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						Logger.logTagged("Roulette", "onAnimationStart");
						
						// Disabled for the whole spin so that a second tap cannot restart the
						// animation.
						rotateButton.setEnabled(false);
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						Logger.logTagged("Roulette", "onAnimationRepeat");						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						Logger.logTagged("Roulette", "onAnimationEnd");
						
						// When the wheel stops, the label switches to the completed text, the
						// prize name appears and the result is posted; submitAttendance restores
						// the button if that post fails.
						rotateButton.setText("출석완료");
						itemNameView.setText(itemName);
						
						// 당첨 정보 서버로 전송
						submitAttendance(Preferences.getString("id"), itemName, String.valueOf(targetAngle), itemId);
						
					}
				});
		    }
		});
    }
    

    /**
     * 금일 출석 여부 확인 및 당첨 정보 확인
     */
    public void registerActivity(String mbId){

        new AttendanceGetRequest(mbId).execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request response) {

                if (response.isSuccess()) {

                    AttendanceGetRequest r = (AttendanceGetRequest)response;

                    // Codes are handled by their effect: this branch opens today's spin, the next
                    // restores a finished one, and the last only shows a network message. Any
                    // other code changes nothing.
                    if (r.resultCode.equals("0000")) {

                        NumberFormat inf = NumberFormat.getNumberInstance();
                        Calendar ca = Calendar.getInstance();
                        // Adds a time-of-day term to the server count: at 01:02:03 with exeCount 5
                        // this gives 10000 + 1546 + 18 + 5 = 11569.
                        attendeeCount = (ca.get(Calendar.HOUR_OF_DAY)*10000)+(ca.get(Calendar.MINUTE)*773)+(ca.get(Calendar.SECOND)*6)+r.exeCount;

                        // Calendar.MONTH is zero-based, hence the +1.
                        itemNameView.setText(String.valueOf(ca.get(Calendar.MONTH)+1)+"월"+String.valueOf(ca.get(Calendar.DATE))+"일 참여자수:"+inf.format(attendeeCount)+"명");
                        Logger.logTagged("DEBUG00","참여자수 :"+ r.exeCount+"  시 : "+ca.get(Calendar.HOUR_OF_DAY)+" 분 : "+ca.get(Calendar.MINUTE)+" 초 : "+ca.get(Calendar.SECOND)+" 밀리초 : "+ca.get(Calendar.MILLISECOND));
                        rotateButton.setText("출석하기");
                        rotateButton.setEnabled(true);

                        // The prize fields are held here and read only when the spin ends, by
                        // spinRoulette and submitAttendance.
                        itemId = r.itemCode;
                        targetAngle = r.itemAngle ;
                        itemName = r.itemName;


                    } else if (r.resultCode.equals("0001")) {

                        rotateButton.setText("출석완료");
                        startAngle = r.itemAngle ;
                        itemNameView.setText(r.itemName);

                        float toDegree = startAngle;
                        // From and to the same angle with zero duration and fill-after, so the
                        // wheel appears at the previously won angle with no visible motion.
                        RotateAnimation rotate = new RotateAnimation(startAngle, toDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(0000);
                        rotate.setFillEnabled(true);
                        rotate.setFillAfter(true);
                        wheelView.startAnimation(rotate);


                    } else if (r.resultCode.equals("0009")) {

                        Toast.makeText(AttendanceActivity.this, "네트워크 연결 실패. 잠시후 이용해 주세요.", Toast.LENGTH_SHORT).show();


                    }
                } else {

                    Toast.makeText(AttendanceActivity.this, "연결 실패", Toast.LENGTH_SHORT).show();

                }
                return 0;
            }
        });


    }
    
    
    /**
     * 출석정보 서버에 등록
     */
    public void submitAttendance(String mbId, String itemName, String itemAngle, String itemCode){
    	
        new AttendanceSetRequest(mbId, itemName, itemAngle, itemCode).execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request response) {

                if (response.isSuccess()) {

                    AttendanceSetRequest r = (AttendanceSetRequest)response;

                    // Success needs both a transport success and the 0000 code; anything else
                    // falls through to the revert below.
                    if (r.resultCode.equals("0000")) {
                    	return 0;
                    }
                }
                // 등록 실패 - 출석 전 상태로 되돌림
                Toast.makeText(AttendanceActivity.this, "출석 등록 실패. 잠시후 이용해 주세요.", Toast.LENGTH_SHORT).show();
                // Reverts what onAnimationEnd set, so the user can spin and submit again.
                rotateButton.setText("출석하기");
                rotateButton.setEnabled(true);
                return 0;
            }
        });
    
	}
    
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		
			case R.id.title_left_btn:
				finish();
				break;
	
			case R.id.rotate_btn:
				spinRoulette();
				break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		
		// login 한 뒤에만 접근 가능
		if (TextUtils.isEmpty(Preferences.getString("id"))) {
			// Without a stored id the screen closes and returns before any view is bound or the
			// board is loaded.
			Toast.makeText(getApplicationContext(), "로그인 후 이용해 주세요!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		wheelView = (ImageView) findViewById(R.id.wheel);		
		itemNameView = (TextView) findViewById(R.id.item_name);
		rotateButton = (Button) findViewById(R.id.rotate_btn);
		rotateButton.setOnClickListener(this);
		
		// The board is loaded before the server check, because registerActivity is only called
		// from LoadBoardTask.onPostExecute.
		new LoadBoardTask().execute();		
	}


	/**
     * 룰렛 비동기 로딩
     */
    private class LoadBoardTask extends AsyncTask{
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    	
		@Override
		protected Object doInBackground(Object... params) {
			// Decoding happens on the background thread; scaling and setting the image are posted
			// to the UI thread because views may only be touched there.
			boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.roulette_board);
			runOnUiThread(new Runnable() {				
				@SuppressLint("NewApi")
				@Override
				public void run() {
					wheelView.setImageBitmap(scaleBoardBitmap(boardBitmap));
				}
			});
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

            // Runs on the UI thread after doInBackground returns; an absent id is passed as an
            // empty string.
            registerActivity(Preferences.getStringOr("id",""));
		}
    	
    }
}
