/*
 * Supplies the Kakao SDK's KakaoAdapter configuration. The session config allows every Kakao login
 * type, uses individual approval, turns off the webview timer and returns true from
 * isSaveFormData. The application config hands the SDK the current activity and application
 * instance held by ToDiskBaseApplication.
 */
package com.selnenix.free.todisk.adapter;

import android.app.Activity;
import android.content.Context;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.selnenix.free.todisk.base.ToDiskBaseApplication;

/**
 * Kakao SDK Config
 * 
 */
public class KakaoConfig extends KakaoAdapter {

	@Override
	public ISessionConfig getSessionConfig() {
		return new ISessionConfig() {

			@Override
			public AuthType[] getAuthTypes() {
				return new AuthType[] { AuthType.KAKAO_LOGIN_ALL };
			}

			@Override
			public boolean isUsingWebviewTimer() {
				return false;
			}

			@Override
			public ApprovalType getApprovalType() {
				return ApprovalType.INDIVIDUAL;
			}

			@Override
			public boolean isSaveFormData() {
				return true;
			}
		};
	}

	@Override
	public IApplicationConfig getApplicationConfig() {
		return new IApplicationConfig() {
			@Override
			public Activity getTopActivity() {
				// Whatever activity ToDiskBaseApplication currently records is returned to the
				// SDK, read each time it is asked.
				return ToDiskBaseApplication.getCurrentActivity();
			}

			@Override
			public Context getApplicationContext() {
				return ToDiskBaseApplication.getInstance();

			}
		};
	}
}
