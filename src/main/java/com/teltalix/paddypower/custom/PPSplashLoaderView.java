/*
 * Draws a row of twelve equal bars filling 60 percent of the view's width, with the rest split
 * into gaps, as a loading animation. A background thread, started the first time the window gains
 * focus, advances the shared volatile currentPin every 100 ms until the view is detached. onDraw
 * paints bars before that index white and the rest grey, then requests another draw.
 */
package com.teltalix.paddypower.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PPSplashLoaderView extends View {
	private static final int NUMBER_PINS = 12;
	private static final float PIN_SIZE_PERCENT = 0.6f;
	
	private static final int COLOR_BEFORE_CURRENT_PIN = Color.WHITE;
	private static final int COLOR_FROM_CURRENT_PIN = Color.argb(255, 122, 122, 122);

	private volatile int currentPin;
	private Thread animationThread;
	private boolean initialized = false;
	private int pins;
	private Paint paint;
	private volatile boolean running = false;
	
	public PPSplashLoaderView(Context context) {
		super(context);
		init();
	}
	public PPSplashLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public PPSplashLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDetachedFromWindow() {
		this.running = false;
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// initialized is never reset, so the thread starts once; detaching clears running and ends
		// the loop, and a later focus gain does not restart it.
		if(hasWindowFocus && !initialized){
			initialized = true;
			pins = NUMBER_PINS;
			
			// Start animation
			running = true;
			animationThread = new Thread(new Runnable(){
				public void run(){
					while(running){
						currentPin++;
						// Values cycle from 0 to 12. At 0 every bar is grey; at 12 no index
						// matches, so every bar is white.
						if(currentPin>pins){
							currentPin = 0;
						}
						
						try{
							Thread.sleep(100);
						}
						catch(InterruptedException e){
						}
					}
				}
			});
			animationThread.start();
		}
		
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	private void init() {
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas c) {
		if(initialized) {
			int w = this.getWidth();
			float pinSize = w * PIN_SIZE_PERCENT / pins;
			float pinHeight = this.getHeight();
			// For a width of 300, bars are 300*0.6/12 = 15 px and gaps are 300*0.4/11 ≈ 10.9 px,
			// so the last bar ends exactly at the right edge.
			float space = w * (1.0f - PIN_SIZE_PERCENT) / (pins - 1);
			float pos = 0.0f;
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLOR_BEFORE_CURRENT_PIN);
			for(int i = 0; i < pins; i++){
				if(i == currentPin){
					paint.setColor(COLOR_FROM_CURRENT_PIN);	
				}			
				c.drawRect(pos, 0, pos + pinSize, pinHeight, paint);
				
				pos += pinSize + space;
			}
		}
		
		// Trigger the repaint
		invalidate();
	}
}
