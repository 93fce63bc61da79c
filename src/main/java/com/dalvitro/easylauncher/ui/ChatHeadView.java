/*
 * Builds a view group that holds a drawing view, a text label and an app list, and launches the
 * app whose list row is tapped. The list is kept in a static field. Each new instance's init
 * replaces it, so the static setAdapter fills whichever list was created last, and it needs an
 * instance to exist first.
 */
package com.dalvitro.easylauncher.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ChatHeadView extends ViewGroup {

	private ImageView chatHead;
	private Context context;
	 /**
	  * Shared across all instances; null until the first constructor runs init.
	  */
	 static ListView appListView;

	
	public ChatHeadView(Context c){
		super(c);
		this.setDrawingCacheEnabled(true);
		context = c;
		init();
	} 
	
	public ChatHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDrawingCacheEnabled(true);
		this.context = context;
		init();
	}
	
	public ChatHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setDrawingCacheEnabled(true);
		this.context = context;
		init();
	}
	
	private void init(){
		WindowManager.LayoutParams lp;
	    PaintView pv = new PaintView(context);
	    // WindowManager.LayoutParams extends ViewGroup's params, so addView accepts it; here it
	    // sets an 800 by 800 width and height.
	    lp = new WindowManager.LayoutParams(800, 800, WindowManager.LayoutParams.TYPE_PHONE, 
         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	    addView(pv, lp);
	    TextView tt = new TextView(context);
	    lp = new WindowManager.LayoutParams(800, 800, WindowManager.LayoutParams.TYPE_PHONE, 
		         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	    tt.setText("sam taylor");
	    addView(tt, lp);
	    appListView = new ListView(context);
	    lp = new WindowManager.LayoutParams(400, 400, WindowManager.LayoutParams.TYPE_PHONE, 
			      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	    addView(appListView, lp);
	    appListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
	    appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every adapter item must be an ApplicationInfo, or this cast throws.
				ApplicationInfo ai= (ApplicationInfo)appListView.getAdapter().getItem(position);
				// Packages with no launcher entry give a null intent and are skipped.
				if (ai.packageName != null &&
							context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
						
						context.startActivity(context.getPackageManager().getLaunchIntentForPackage(ai.packageName));
			}
	}});
	    appListView.bringToFront();
	    appListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
	    appListView.bringToFront();
	}
	
    /**
     * Throws NullPointerException if called before any instance has run init.
     */
    public static void setAdapter(BaseAdapter appAdapter){
		
    	appListView.setAdapter(appAdapter);
		
	}
    
    /**
     * Positions no children; ViewGroup requires this override.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }
	

}
