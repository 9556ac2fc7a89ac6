package com.selnenix.free.todisk.adapter;

import android.app.Activity;
import android.content.Context;

import com.kakao.a.c_2;
import com.kakao.a.e_2;
import com.kakao.a.g;
import com.kakao.a.i;
import com.kakao.a.j;
import com.selnenix.free.todisk.base.ToDiskBaseApplication;

/**
 * Kakao SDK Config
 * 
 */
public class KakaoConfig extends j {

	/**
	 * Each call builds a new anonymous instance.
	 */
	@Override
	public i b() {
		return new i() {

			@Override
			public e_2[] a() {
				return new e_2[] { e_2.KAKAO_LOGIN_ALL };
			}

			@Override
			public boolean b() {
				return false;
			}

			@Override
			public c_2 c() {
				return c_2.INDIVIDUAL;
			}

			@Override
			public boolean d() {
				return true;
			}
		};
	}

	@Override
	public g a() {
		// The Activity and Context are fetched from ToDiskBaseApplication on each call, not
		// stored.
		return new g() {
			@Override
			public Activity a() {
				return ToDiskBaseApplication.getCurrentActivity();
			}

			@Override
			public Context b() {
				return ToDiskBaseApplication.getInstance();

			}
		};
	}
}
