/*
 * Draws a vertically scrolling grid of square thumbnails supplied by a PhotoGalleryHost, using 4
 * columns when the view is narrower than tall and 6 otherwise. The pixel offset scrollY is shared
 * state: drags change it directly, a Scroller fling advances it inside onDraw, and drawing, hit
 * testing and the scroll bar all derive the first visible row from it. The host hears
 * onScrollStarted once a drag passes touch slop, onScrollEnded with the first visible photo index
 * when movement stops, and onClick with a tapped index. Drawing and hit testing divide by
 * photoSize, so they rely on onLayout having run.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.lang.reflect.Method;

public class PhotoGalleryView extends View
{
	private static final int NUM_COLUMNS_PORTRAIT=4, NUM_COLUMNS_LANDSCAPE=6;

	/**
	 * scrollDirBottom tracks the current drag direction so fling velocity is measured only since
	 * the last reversal.
	 */
	private boolean dragging=false, scrollDirBottom=false, isClick;
	public int nColumns, nPhotosOnScreen;
	private Drawable highlight;
	private float dragStartY, lastEventY;
	private Paint notLoadedFill;
	/**
	 * maxScrollY is the grid height in pixels; it stays 10000 until update sees a host with
	 * photos.
	 */
	private int scrollY=0, photoSize, maxScrollY=10000, touchslop;
	private PhotoGalleryHost host=null;
	private long dragStartTime;
	private Scroller scroller;
	private boolean isScrolling=false;
	private Method awakenScrollBarsMethod;
	/**
	 * Index under the finger at touch down; highlighted only while isClick holds.
	 */
	private int selectedPhoto=-1;
	
	
	public PhotoGalleryView(Context context){
		super(context);
		init();
	}
	
	public PhotoGalleryView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public PhotoGalleryView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		ViewConfiguration config=ViewConfiguration.get(getContext());
		touchslop=config.getScaledTouchSlop();
		setWillNotDraw(false);
		setVerticalScrollBarEnabled(true);
		notLoadedFill=new Paint();
		notLoadedFill.setColor(0xFF222222);
		scroller=new Scroller(getContext());
		try{
			// If the lookup fails the field stays null and _awakenScrollBars swallows the
			// resulting failure.
			awakenScrollBarsMethod=getClass().getSuperclass().getDeclaredMethod("awakenScrollBars", int.class);
		}catch(Exception x){}
		TypedArray a=getContext().obtainStyledAttributes(R.styleable.View);
		initializeScrollbars(a);
		a.recycle();
		highlight=getResources().getDrawable(R.drawable.photo_highlight);
	}
	
	@Override
	public void onLayout(boolean isChanged, int left, int top, int right, int bottom){
		super.onLayout(isChanged, left, top, right, bottom);
		// Example: a 480x800 view gives photoSize 120, 4 columns and nPhotosOnScreen (800/120)*4 =
		// 24.
		if(isChanged){
			int w=right-left, h=bottom-top;
			if(w<h){
				photoSize=w/NUM_COLUMNS_PORTRAIT;
				nColumns=NUM_COLUMNS_PORTRAIT;
			}else{
				photoSize=w/NUM_COLUMNS_LANDSCAPE;
				nColumns=NUM_COLUMNS_LANDSCAPE;
			}
			nPhotosOnScreen=(h/photoSize)*nColumns;
			// update returns scrollY to 0 when the host has photos, so the notification below
			// reports that position.
			update();
			if(scrollY<0)
				scrollY=0;
			// Example: scrollY 250, photoSize 120 gives offset 10 hidden pixels, firstRow 2 and
			// firstPhoto 8 with 4 columns.
			int offset=scrollY%photoSize, firstRow=(scrollY-offset)/photoSize;
			int firstPhoto=firstRow*nColumns;
			
			if(host!=null){
				host.onScrollStarted();
				host.onScrollEnded(firstPhoto);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			dragStartY=lastEventY=event.getY();
			dragStartTime=System.currentTimeMillis();
			// A touch during a fling stops it, reports where it stopped, and is not treated as a
			// tap.
			if(!scroller.isFinished()){
				scroller.abortAnimation();
				isScrolling=false;
				
				int offset=scrollY%photoSize, firstRow=(scrollY-offset)/photoSize;
				int firstPhoto=firstRow*nColumns;
				if(host!=null)
					host.onScrollEnded(firstPhoto);
				isClick=false;
			}else{
				isClick=true;
				int offset=scrollY%photoSize, firstRow=(scrollY-offset)/photoSize;
				int pX=(int) Math.floor(event.getX()/photoSize);
				// The hidden offset is added before dividing so the row matches what is drawn.
				int pY=(int) Math.floor((event.getY()+offset)/photoSize)+firstRow;
				selectedPhoto=pY*nColumns+pX;
				invalidate();
			}
		}
		if(event.getAction()==MotionEvent.ACTION_MOVE){
			// Movement within touch slop of the down point keeps the gesture a possible tap.
			if(!dragging && Math.abs(event.getY()-dragStartY)>touchslop){
				dragging=true;
				isClick=false;
				if(host!=null)
					host.onScrollStarted();
			}
			if(dragging){
				float drag=(lastEventY-event.getY());
				// A finger moving up gives positive drag and scrolls toward the bottom; the result
				// is clamped to 0..maxScrollY-height.
				scrollY+=drag;
				if(scrollY<0)
					scrollY=0;
				if(scrollY>maxScrollY-getHeight())
					scrollY=maxScrollY-getHeight();
				lastEventY=event.getY();
				_awakenScrollBars();
				invalidate();
				// On a direction reversal the velocity baseline restarts, so a fling reflects only
				// the latest stroke.
				if(drag>0 && scrollDirBottom){
					scrollDirBottom=false;
					dragStartY=event.getY();
					dragStartTime=System.currentTimeMillis();
				}else if(drag<0 && !scrollDirBottom){
					scrollDirBottom=true;
					dragStartY=event.getY();
					dragStartTime=System.currentTimeMillis();
				}
			}
		}
		if(event.getAction()==MotionEvent.ACTION_UP){
			if(dragging){
				dragging=false;
				
				long time=System.currentTimeMillis()-dragStartTime;
				float dTime=time/1000f;
				// Example: 300 px upward in 200 ms gives 1500 px/s; zero elapsed time gives 0.
				float pixPerSec=time>0 ? (dragStartY-event.getY())/dTime : 0;
				
				scroller.fling(0, scrollY, 0, (int)pixPerSec, 0, 0, 0, maxScrollY-getHeight());
				isScrolling=true;
				invalidate();
			}else if(isClick){
				int offset=scrollY%photoSize, firstRow=(scrollY-offset)/photoSize;
				
				int pX=(int) Math.floor(event.getX()/photoSize);
				int pY=(int) Math.floor((event.getY()+offset)/photoSize)+firstRow;
				int pN=pX+pY*nColumns;
				
				if(host!=null)
					host.onClick(pN);
				isClick=false;
				invalidate();
			}
		}
		if(event.getAction()==MotionEvent.ACTION_CANCEL){
			if(dragging){
				dragging=false;
				// Setting isScrolling makes the next onDraw report onScrollEnded.
				isScrolling=true;
			}
			isClick=false;
			invalidate();
		}
		return true;
	}
	
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(scrollY<0)
			scrollY=0;
		int offset=scrollY%photoSize, firstRow=(scrollY-offset)/photoSize;
		int firstPhoto=firstRow*nColumns, curPhoto=firstPhoto;
		// Centers the grid when the width does not divide evenly, e.g. 482 wide with 4x120 gives
		// 1.
		int xOffset=(canvas.getWidth()-nColumns*photoSize)/2;
		Paint bmpPaint=new Paint();
		bmpPaint.setAntiAlias(true);
		bmpPaint.setFilterBitmap(true);
		// Rows start at -offset so a partly hidden top row is drawn; loops stop at the canvas
		// bottom or the host count.
		for(int j=-offset;j<canvas.getHeight() && host!=null && curPhoto<host.getCount();j+=photoSize){
			for(int i=0;i<nColumns && host!=null && curPhoto<host.getCount();i++){
				Bitmap thumb=null;
				if(host!=null)
					thumb=host.getThumbnail(curPhoto);
				// The dark cell is a placeholder behind the thumbnail, whose centered square is
				// scaled into the cell.
				canvas.drawRect(i*photoSize+xOffset, j, (i+1)*photoSize+xOffset-1, j+photoSize-1, notLoadedFill);
				if(thumb!=null){
					canvas.drawBitmap(thumb, getCenterRect(thumb.getWidth(), thumb.getHeight()), new Rect(i*photoSize+xOffset, j, (i+1)*photoSize+xOffset-1, j+photoSize-1), bmpPaint);
					if(selectedPhoto==curPhoto && isClick){
						highlight.setBounds(new Rect(i*photoSize+xOffset, j, (i+1)*photoSize+xOffset-1, j+photoSize-1));
						highlight.draw(canvas);
					}
				}
				curPhoto++;
				if(host==null || curPhoto>=host.getCount())
					break;
			}
		}
		
		// Each frame steps the fling and redraws; the first frame after it ends reports
		// onScrollEnded once.
		if(!scroller.isFinished() && scroller.computeScrollOffset()){
			scrollY=scroller.getCurrY();
			_awakenScrollBars();
			invalidate();
		}else if(isScrolling){
			offset=scrollY%photoSize;
			firstRow=(scrollY-offset)/photoSize;
			firstPhoto=firstRow*nColumns;
			if(host!=null)
				host.onScrollEnded(firstPhoto);
			isScrolling=false;
		}
	}
	
	private void _awakenScrollBars(){
		try{
			// Shows the scroll bar for 500 ms.
			awakenScrollBarsMethod.invoke(this, 500);
		}catch(Exception x){}
	}
	
	@Override 
	protected int computeVerticalScrollExtent(){
        return getHeight();    
	}
	
	@Override
	protected int computeVerticalScrollOffset(){
		return scrollY;
	}
	
	@Override
	protected int computeVerticalScrollRange(){
        return maxScrollY;
	}
	
	public void update(){
		if(host!=null){
			if(host.getCount()>0){
				// Rows are rounded up, e.g. 10 photos, 4 columns, size 120 gives 3*120 = 360.
				maxScrollY=(int) Math.ceil(((float)host.getCount())/nColumns)*photoSize;
				scrollY=0;
				invalidate();
			}
		}
	}
	
	public void setHost(PhotoGalleryHost h){
		host=h;
		update();
	}
	
	/**
	 * Largest centered square of a w by h bitmap, e.g. 200x100 gives (50,0,150,100).
	 */
	private Rect getCenterRect(int w, int h){
		if(w>h)
			return new Rect(w/2-h/2, 0, w/2+h/2, h);
		else if(w<h)
			return new Rect(0, h/2-w/2, w, h/2+w/2);
		else
			return new Rect(0, 0, w, h);
	}
	
	
	public static interface PhotoGalleryHost{
		public int getCount();
		/**
		 * A null thumbnail leaves only the placeholder square drawn.
		 */
		public Bitmap getThumbnail(int n);
		public void onClick(int n);
		public void onScrollStarted();
		public void onScrollEnded(int photoN);
	}
}
