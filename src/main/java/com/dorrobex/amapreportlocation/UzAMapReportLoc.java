/*
 * Bridges a page's script calls to IntervalService. startLocation stores the interval in ms in the
 * shared preferences, starts the service with the call's full JSON and registers a broadcast
 * receiver once. Each broadcast result then returns, without uid, to the context of the most
 * recent startLocation call. stopLocation stops the service, and onClean unregisters the receiver.
 */
package com.dorrobex.amapreportlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class UzAMapReportLoc extends UZModule {
	
	//定义消息接收广播
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	  try {
				// The uid is removed before the result reaches the page. A payload that does not
				// parse is printed and dropped.
				JSONObject ret = new JSONObject(intent.getStringExtra("ret"));
				ret.remove("uid");
				if (mModuleContext != null) {
					mModuleContext.success(ret, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

    };

	public UzAMapReportLoc(UZWebView webView) {
		super(webView);
	} 
	
	private UZModuleContext mModuleContext;
	private boolean mRegistered;
	
	public void jsmethod_startLocation(UZModuleContext moduleContext) {
		mModuleContext = moduleContext;
		// The interval is in seconds, 30 when report or its interval is missing. 1000 * 30 gives
		// the 30000 ms tick that the service reads when it is created.
		long interval = 30;
		if (!moduleContext.isNull("report")) {
			interval = moduleContext.optJSONObject("report").optLong("interval", 30);
		}
		
		setInterval(1000 * interval);
		
		Intent i = new Intent(mContext, IntervalService.class);
		i.putExtra("json", moduleContext.get().toString());
		mContext.startService(i);
		
		registReciver();
	}
	
	// Registered once, so each result reaches the page once.
	private void registReciver() {
		if (mRegistered) {
			return;
		}
        IntentFilter intentFilter = new IntentFilter("com.dorrobex.reportlocation.callback");
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
		mRegistered = true;
	}
	
	/**
	 * Only the service is stopped; the receiver stays registered until onClean.
	 */
	public void jsmethod_stopLocation(UZModuleContext moduleContext) {
		mContext.stopService(new Intent(mContext, IntervalService.class));	
	}
	
	@Override
	protected void onClean() {
		super.onClean();
		
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
        }
	}
	

	// 设置组包间隔时间，单位ms
	public void setInterval(long time) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong("set_interval", time);
		edit.commit();
	}
}
