/*
 * A four-digit PIN pad that works in one of three modes picked from intent extras: unlocking
 * (main_start), turning the lock off (password_off), or setting a new PIN entered twice. Digit
 * buttons append to the input buffer and mirror each digit into the four boxes. Only the fourth
 * box has a text listener, so showing the fourth digit starts a check 300 ms later against the
 * target for the current mode. A match moves on to the main tab screen, clears the stored
 * password, or saves the new one. Any mismatch clears the boxes and shows the wrong-password
 * message.
 */
package com.selnenix.free.todisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.util.Preferences;

public class PassWordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    //pin

    private EditText[] pinBoxes = new EditText[4];
    /**
     * Holds the digits entered so far, with character i shown in pinBoxes[i]; it is set to null
     * once a check succeeds and the activity is about to finish.
     */
    private StringBuffer input;     // 숫자가 들어갈 곳
    /**
     * In set mode this is the first full entry; while it is null or empty, the next four digits
     * are taken as the first entry rather than as the confirmation.
     */
    private String firstPin;
    private boolean startedFromMain;

    private EditText pinBox1, pinBox2, pinBox3, pinBox4;
    private Button button1, button2, button3, button4, button5, button6,
            button7, button8, button9, button0, buttonDel;

    private TextView messageText;

    private int boardIdx;
    private String pushMsg;
    private String quality;
    private String linkUrl;

    private String savedPassword;   // 저장된 비밀번호
    /**
     * True when the screen was opened to switch the lock off; this matters only when main_start is
     * false.
     */
    private boolean passwordOff;

    public void initViews() {
        titlebar.setLeftText(getResources().getString(R.string.close));
        titlebar.setRightVisibility(View.INVISIBLE);
        titlebar.setTitle(getResources().getString(R.string.password_title));
        titlebar.setOnClickListener(this);


        // The mode extras and the stored password are read once here; later changes to Preferences
        // are not seen while this activity instance lives.
        startedFromMain = getIntent().getBooleanExtra("main_start", false);
        savedPassword = Preferences.getString("password");
        passwordOff = getIntent().getBooleanExtra("password_off", false);
        input = new StringBuffer();

        messageText = (TextView) this.findViewById(R.id.password_input_txt);

        pinBox1 = (EditText) this.findViewById(R.id.edit1);
        pinBox2 = (EditText) this.findViewById(R.id.edit2);
        pinBox3 = (EditText) this.findViewById(R.id.edit3);
        pinBox4 = (EditText) this.findViewById(R.id.edit4);
        // Only the last box is watched, so the check runs when the fourth digit appears. Clearing
        // that box also fires the listener, but onTextChanged ignores the empty text.
        pinBox4.addTextChangedListener(this);
        pinBoxes[0] = pinBox1;
        pinBoxes[1] = pinBox2;
        pinBoxes[2] = pinBox3;
        pinBoxes[3] = pinBox4;

        button1 = (Button) this.findViewById(R.id.button1);
        button2 = (Button) this.findViewById(R.id.button2);
        button3 = (Button) this.findViewById(R.id.button3);
        button4 = (Button) this.findViewById(R.id.button4);
        button5 = (Button) this.findViewById(R.id.button5);
        button6 = (Button) this.findViewById(R.id.button6);
        button7 = (Button) this.findViewById(R.id.button7);
        button8 = (Button) this.findViewById(R.id.button8);
        button9 = (Button) this.findViewById(R.id.button9);
        button0 = (Button) this.findViewById(R.id.button0);
        buttonDel = (Button) this.findViewById(R.id.button_del);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        button0.setOnClickListener(this);
        buttonDel.setOnClickListener(this);

    }

    /**
     * Moves the completed first entry into firstPin and empties input in place. Clearing the boxes
     * fires onTextChanged on box 4 with length 0, which does nothing.
     */
    public void saveFirstPin() {
        for (EditText v : pinBoxes) {
            v.setText("");
        }
        firstPin = input.toString();
        input.delete(0, input.length());
    }

    /**
     * Unlike saveFirstPin, this keeps firstPin. After a wrong confirmation, the next entry is
     * still compared to the first PIN.
     */
    public void resetInput() {
        for (EditText v : pinBoxes) {
            v.setText("");
        }
        input = new StringBuffer();
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed check runs on
     * the UI thread and may touch views.
     */
    public Handler handler = new Handler();
    //비밀번호 클릭 리스너
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                return;
            default:
                break;
        }

        // With four digits entered, further digit and delete presses are ignored until the delayed
        // check resets or saves the input. The close button is handled above, so it still works.
        if (input.length() == 4) {
            return;
        }

        if (v.getId() == R.id.button_del) {
            // After deleting, the length equals the index of the removed digit; for example, "123"
            // becomes "12" with length 2, and pinBoxes[2] is cleared. A delete on empty input does
            // nothing.
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
                pinBoxes[input.length()].setText("");
            }
        } else {
            // The digit is the button's tag as text. The loop rewrites every filled box, so input
            // "57" puts "5" in box 0 and "7" in box 1, and the fourth append is what fills box 4.
            input.append(v.getTag().toString());
            for (int i = 0; i < input.length(); i++) {
                pinBoxes[i].setText(input.substring(i, i + 1));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        bindTitlebar(R.id.password_titlebar);
        initViews();

        // An index of -1 means the extra was absent; these values are only forwarded when
        // unlocking succeeds.
        boardIdx = getIntent().getIntExtra("board_idx", -1);
        pushMsg = getIntent().getStringExtra("push_msg");
        quality = getIntent().getStringExtra("quality");
        linkUrl = getIntent().getStringExtra("linkUrl");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls, including the link_url read during unlocking,
        // see the newest intent rather than the one that created the activity.
        setIntent(intent);

        boardIdx = getIntent().getIntExtra("board_idx", -1);
        pushMsg = getIntent().getStringExtra("push_msg");
        quality = getIntent().getStringExtra("quality");
        linkUrl = getIntent().getStringExtra("linkUrl");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Length 1 means box 4 just received the fourth digit; by then input holds all four
        // digits.
        if (s.length() == 1) {
            // During the 300 ms delay the fourth digit stays visible before a mismatch clears it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (startedFromMain) {
                        if (TextUtils.isEmpty(savedPassword)) {
                            return;
                        }
                        if (savedPassword.equals(input.toString())) {
                            firstPin = null;
                            input = null;
                            // main으로 이동한다
                            Intent intent = new Intent(PassWordActivity.this, MainTabActivity.class);
                            // If MainTabActivity is already in the task, the activities above it
                            // are removed and it receives this intent in onNewIntent instead of a
                            // new instance being created.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Only extras that were present are forwarded; for example, a
                            // board_idx of -1 or an empty push_msg is left off.
                            if(boardIdx != -1) {
                                intent.putExtra("board_idx", boardIdx);
                            }

                            if(!TextUtils.isEmpty(pushMsg)) {
                                intent.putExtra("push_msg", pushMsg);
                            }

                            if(!TextUtils.isEmpty(quality)) {
                                intent.putExtra("quality", quality);
                            }

                            if(!TextUtils.isEmpty(linkUrl)) {
                                intent.putExtra("linkUrl", linkUrl);
                            }
                            // This key differs from "linkUrl" above and is copied from the current
                            // intent even when absent, so it can be null.
                            intent.putExtra("link_url", getIntent().getStringExtra("link_url"));

                            startActivity(intent);
                            finish();
                            return;
                        }
                    } else {
                        if (passwordOff) {
                            if (TextUtils.isEmpty(savedPassword)) {
                                return;
                            }

                            // Disable mode: a match with the stored password turns password_use
                            // off and blanks the stored password.
                            if (savedPassword.equals(input.toString())) {
                                // password OFF
                                Preferences.put("password_use", false);
                                Preferences.put("password", "");
                                finish();
                                return;
                            }
                        } else {
                            // Set mode, first pass: the prompt changes to the confirmation text
                            // and the entry moves into firstPin. For example, entering "1234" and
                            // then "1243" gives the wrong message, while the next "1234" saves it.
                            if (TextUtils.isEmpty(firstPin)) {
                                messageText.setText(getResources().getString(R.string.password_check));
                                saveFirstPin();
                                return;
                            } else if (firstPin.equals(input.toString())) {
                                // password ON
                                Preferences.put("password_use", true);
                                Preferences.put("password", firstPin);
                                firstPin = null;
                                input = null;
                                finish();
                                return;
                            }
                        }
                    }

                    // Reached by every mismatch in every mode, and by the branches above that find
                    // no match.
                    resetInput();
                    messageText.setText(getResources().getString(R.string.password_wrong));
                }
            }, 300);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
