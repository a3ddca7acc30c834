/*
 * Supplies the core library's IActivityProxy with this app's screens: UrlActivity for URL commands
 * and FileDetailActivity for file creation.
 */
package com.jaldetor.shotnget;

import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotngetcore.i.IActivityProxy;

public class ActivityProxy implements IActivityProxy {

	@Override
	public Class<?> getUrlCommandActivity() {
		return UrlActivity.class;
	}

	@Override
	public Class<?> getFileCreateActivity() {
		return FileDetailActivity.class;
	}
}
