/*
 * Static entry points that report usage actions. Each checks its context, then builds a
 * DataStatisticsThread from the context, an action constant and either three string slots (some
 * left null) or an int id and label, and calls start() on it. Only onStart also calls
 * DataStatisticsThread.collectDeviceInfo first, on the caller's thread. The class keeps no state.
 * Each method catches Exception, logs a message tagged CmccDataStatistics with the stack trace,
 * and returns normally.
 */
package com.cmcc.sdk;

import android.content.Context;
import android.util.Log;

public class CmccDataStatistics {
	/**
	 * collectDeviceInfo runs on the calling thread before the start thread is built. If it throws,
	 * no ACTION_START thread is created and the catch below logs the failure.
	 */
	public static void onStart(Context context){
		try {
			// A null context only logs and returns, without building a thread; every entry point
			// in this class opens with the same guard.
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread.collectDeviceInfo(context);
			DataStatisticsThread thread = new DataStatisticsThread(context, DataStatisticsThread.ACTION_START);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.onStart(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike onStart, this collects no device info; the thread gets only the context and
	 * ACTION_STOP.
	 */
	public static void onStop(Context context){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, DataStatisticsThread.ACTION_STOP);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.onStop(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * No error detail is passed; the thread receives just the context and ACTION_ERROR.
	 */
	public static void onError(Context context){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, DataStatisticsThread.ACTION_ERROR);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.onError(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the constructor taking an int id and a label instead of the three-string form. Both are
	 * passed unchecked, so any int and a null label go through.
	 */
	public static void onEvent(Context context, int id, String label){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, id, label, DataStatisticsThread.ACTION_EVENT);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.onEvent(). ");
			e.printStackTrace();
		}
	}
	
	public static void Comm_Login(Context context, String key){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			// The trailing action is the only thing that separates this call from the other entry
			// points that take one string. Keep each of these actions distinct.
			DataStatisticsThread thread = new DataStatisticsThread(context, key, null, null, DataStatisticsThread.ACTION_LOGIN);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.Comm_Login(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same slot layout as Comm_Login, key first and the other two null; only ACTION_LOGOUT tells
	 * the two apart.
	 */
	public static void Comm_Logout(Context context, String key){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, key, null, null, DataStatisticsThread.ACTION_LOGOUT);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.Comm_Logout(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * The key is not checked; null or empty values are handed on as given.
	 */
	public static void SMZY_TAB_Click(Context context, String key){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, key, null, null, DataStatisticsThread.ACTION_TAB_CLICK);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_TAB_Click(). ");
			e.printStackTrace();
		}
	}
	
	public static void SMZY_BookmarkAdd(Context context, String name, String url, String category){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			// This is the only entry point that fills all three string slots, in the order name,
			// url, category.
			DataStatisticsThread thread = new DataStatisticsThread(context, name, url, category, DataStatisticsThread.ACTION_BOOKMARK_ADD);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_BookmarkAdd(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * keyword fills the first slot, the same slot that Comm_Login uses for its key.
	 */
	public static void SMZY_SearchKeyword(Context context, String keyword){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, keyword, null, null, DataStatisticsThread.ACTION_SEARCH);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_SearchKeyword(). ");
			e.printStackTrace();
		}
	}
	
	public static void SMZY_ShareCount(Context context){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			// All three string slots are null here, so only the action carries information.
			DataStatisticsThread thread = new DataStatisticsThread(context, null, null, null, DataStatisticsThread.ACTION_SHARE);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_ShareCount(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Enter and exit each start their own thread, so nothing in this class pairs an exit with its
	 * enter or orders the two.
	 */
	public static void SMZY_ChannelEnter(Context context, String channelname){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, channelname, null, null, DataStatisticsThread.ACTION_CHANNEL_ENTER);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_ChannelEnter(). ");
			e.printStackTrace();
		}
	}
	
	public static void SMZY_ChannelExit(Context context, String channelname){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, channelname, null, null, DataStatisticsThread.ACTION_CHANNEL_EXIT);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_ChannelExit(). ");
			e.printStackTrace();
		}
	}
	
	/**
	 * widgetname goes in the first string slot with the other two null.
	 */
	public static void SMZY_WidgetAdd(Context context, String widgetname){
		try {
			if (context == null)
			{
				Log.e("CmccDataStatistics", "unexpected null context");
				return;
			}
			DataStatisticsThread thread = new DataStatisticsThread(context, widgetname, null, null, DataStatisticsThread.ACTION_WIDGET_ADD);
			thread.start();
		} catch (Exception e) {
			Log.e("CmccDataStatistics", "Exception occurred in CmccDataStatistics.SMZY_WidgetAdd(). ");
			e.printStackTrace();
		}
	}
}
