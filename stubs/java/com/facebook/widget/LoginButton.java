package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 login button (sign-in service, not rebuilt here): a click opens
 * the stand-in session and calls the status callback.
 */
public class LoginButton extends Button {

	private Session.StatusCallback callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Facebook");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					Session.openActiveSession(callback);
				}
			}
		});
	}

	/**
	 * Ignores the permissions; the SDK button requests them at login.
	 */
	public void setReadPermissions(List<String> permissions) {
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		this.callback = callback;
	}
}
