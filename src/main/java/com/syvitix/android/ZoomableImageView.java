/*
 * Shows one bitmap with pinch zoom, panning, double-tap zoom toggling, a delayed single-click
 * callback, horizontal swipe navigation to neighbouring images and optional tag rectangles with
 * name labels. Zoom and pan live in the image Matrix, whose fitted state and scale limits come
 * from viewResize. The horizontal swipe offset lives separately in vtx and is applied as a canvas
 * translation in onDraw. onTouchEvent routes a one-finger drag either into the matrix (when
 * zoomed) or into vtx (when fitted or at a pan edge). On release it settles through
 * setImageMatrixAnimated or animateTranslate, and postNext/postPrev report navigation to the
 * OnNavListener.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ZoomableImageView extends ImageView{
	private Bitmap bitmap;
	private Matrix matrix;
	
	/**
	 * Bitmap width and height in pixels; viewResize uses the names w and h for view size, so there
	 * the bitmap size is this.w/this.h.
	 */
	private int w;
	private int h;
	
	private int touchslop;
	
	/**
	 * Position of the first finger at ACTION_DOWN; kept for the touch-slop test and the release
	 * velocity.
	 */
	private float cx;
	private float cy;
	
	/**
	 * Last seen pointer position; each move applies only the delta since this point.
	 */
	private float sdx;
	private float sdy;
	
	/**
	 * Finger distance at the start of a pinch; the pinch scale is current distance divided by
	 * this.
	 */
	private float sdist=0;
	
	/**
	 * Fitted scale set by viewResize and the lower zoom bound on pinch release; maxScale is the
	 * upper bound and is never below 2 after viewResize.
	 */
	private float minScale=0;
	private float maxScale=2;
	
	private float tx=0;
	private float ty=0;
	
	/**
	 * Midpoint of the two fingers at pinch start, used as the scale pivot for the whole gesture.
	 */
	private float pcx;
	private float pcy;
	
	private boolean isClick=false;
	private boolean is16=false;
	private boolean isList=false;
	
	private long startTime;
	
	private View.OnClickListener clickListener=null;
	
	/**
	 * Horizontal swipe offset in view pixels; positive reveals prevImage on the left, negative
	 * reveals nextImage on the right. svtx and dvtx are the start and distance of an animated
	 * offset.
	 */
	private float vtx=0;
	private float svtx;
	private float dvtx;
	
	private Timer doubleTapTimer=null;
	private Timer clickTimer=null;
	private boolean doubleTapStarted=false;
	
	private boolean matrixAnimating=false;
	
	/**
	 * Tags whose x1/y1/x2/y2 are percentages of the bitmap size; currentTagID is -1 when no tag is
	 * selected.
	 */
	private PhotoTag[] tags={};
	private int currentTagID=-1;
	private RectF selectedTagRect=null;
	
	private Bitmap nextImage=null;
	private Bitmap prevImage=null;
	
	private OnNavListener navListener;
	
	private boolean tagsVisible=false;
	
	public interface OnNavListener{
		public void onNavNext();
		public void onNavPrev();
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ZoomableImageView(Context context){
		super(context);
		init();
	}
	
	private void init(){
		// True when the platform SDK level parsed from Build.VERSION.SDK is below 5.
		is16=Integer.parseInt(Build.VERSION.SDK)<5;
		ViewConfiguration vc=ViewConfiguration.get(getContext());
		touchslop=vc.getScaledTouchSlop();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		tags=new PhotoTag[0];
		currentTagID=-1;
		if(bm==null){
			bitmap=null;
			return;
		}
		dvtx=0;
		vtx=0;
		clearAnimation();
		bitmap=bm;
		matrix=new Matrix();
		matrix.reset();
		w=bm.getWidth();
		h=bm.getHeight();
		// Before the first layout the view has no size, so the window's visible frame is used
		// instead; this requires the context to be an Activity.
		if(getWidth()==0 || getHeight()==0){
			Rect r=new Rect();
			((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);   
			viewResize(r.width(), r.height());
		}else
			viewResize(getWidth(), getHeight());
		setImageMatrix(matrix);
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No bitmap has ever been set, so there is nothing to transform.
		if(matrix==null)
			return false;
		if(getPtrCount(event)==1){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				cx=event.getX();
				sdx=cx;
				cy=event.getY();
				sdy=cy;
				isClick=true;
				startTime=System.currentTimeMillis();
				clearAnimation();
				// A second tap has begun inside the double-tap window: the pending single-click is
				// cancelled so only the double tap takes effect on this tap's release.
				if(doubleTapStarted){
					if(clickTimer!=null){
						clickTimer.cancel();
						clickTimer=null;
					}
					if(doubleTapTimer!=null){
						doubleTapTimer.cancel();
						doubleTapTimer=null;
					}
				}
			}
			if(event.getAction()==MotionEvent.ACTION_UP){
				sdx=event.getX();
				sdy=event.getY();
				// Double-tap detection sits inside this branch, so it only runs while a click
				// listener is set and the finger did not move past touch slop.
				if(isClick && clickListener!=null){
					if(!findAndSelectTag(event.getX(), event.getY())){
						if(clickTimer!=null){
							clickTimer.cancel();
							clickTimer=null;
						}
						// The Timer thread posts back to the UI thread; comparing clickTimer with
						// t drops the callback if a newer click replaced or cancelled this one.
						final Timer t=new Timer();
						clickTimer=t;
						clickTimer.schedule(new TimerTask(){
							public void run(){
								post(new Runnable(){
									public void run(){
										if(clickTimer!=t)
											return;
										clickTimer=null;
										clickListener.onClick(ZoomableImageView.this);
									}
								});
							}
						}, ViewConfiguration.getDoubleTapTimeout());
						// A first tap is still pending, so the click just scheduled is cancelled
						// again and the tap becomes a double tap; otherwise a new double-tap
						// window opens.
						if(doubleTapStarted){
							if(clickTimer!=null){
								clickTimer.cancel();
								clickTimer=null;
							}
							if(doubleTapTimer!=null){
								doubleTapTimer.cancel();
								doubleTapTimer=null;
							}
							doubleTapStarted=false;
							onDoubleTap();
						}else{
							doubleTapStarted=true;
							doubleTapTimer=new Timer();
							doubleTapTimer.schedule(new DoubleTapTimerTask(), ViewConfiguration.getDoubleTapTimeout());
						}
					}
				}
				if(isList && bitmap!=null){
					// Velocity in pixels per second from the down point to the release point.
					// Example: 300 px in 0.25 s gives 1200, which passes the 650-per-density
					// threshold on a density-1 screen.
					float t=((float)(System.currentTimeMillis()-startTime)/1000f);
					float v=Math.abs(cx-event.getX())/t;
					// Dragged right by at least a third of the width or flung fast: dvtx completes
					// the slide to a full width. Example: width 480, vtx 200 gives dvtx 280, then
					// postPrev.
					if(vtx>0 && (vtx>=getWidth()/3 || v>650*Global.displayDensity)){
						dvtx=getWidth()-vtx;
						if(Math.abs(dvtx)>1)
							animateTranslate(150, false);
						postPrev();
					}else if(vtx<0 && (-vtx >= getWidth()/3 || v>650*Global.displayDensity)){
						dvtx=-(getWidth()+vtx);
						if(Math.abs(dvtx)>1)
							animateTranslate(200, false);
						postNext();
					}else{
						// Not far or fast enough: spring back to 0 with a decelerating curve.
						dvtx=-vtx;
						if(Math.abs(dvtx)>1)
							animateTranslate(150, true);
					}
				}else{
					dvtx=-vtx;
					if(Math.abs(dvtx)>1)
						animateTranslate(150, true);
				}
			}
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				// Clicks are cancelled once the finger leaves the touch-slop square around the
				// down point, not the last position.
				if(isClick && (Math.abs(event.getX()-cx)>touchslop || Math.abs(event.getY()-cy)>touchslop))
					isClick=false;
				float dx=event.getX()-sdx;
				float dy=event.getY()-sdy;
				float[] mv=new float[9];
				matrix.getValues(mv);
				// The matrix scales uniformly, so MSCALE_X also serves for height.
				int bsw=(int)(w*mv[Matrix.MSCALE_X]);
				int bsh=(int)(h*mv[Matrix.MSCALE_X]);
				int vh=getHeight();
				int vw=getWidth();
				// maxX/maxY are the centred offset when the image is smaller than the view, else
				// 0; minX/minY are view size minus image size, the leftmost/topmost offset for a
				// larger image.
				int maxX=Math.max(vw/2-bsw/2, 0);
				int maxY=Math.max(vh/2-bsh/2, 0);
				int minX=-(bsw-vw);
				int minY=-(bsh-vh);
				// At the fitted scale every drag becomes a swipe of the whole view instead of a
				// pan.
				if(mv[Matrix.MSCALE_X]==minScale){
					translateView(dx);
					sdx=event.getX();
					sdy=event.getY();
					return true;
				}
				if(mv[Matrix.MTRANS_X]+dx>maxX)
					dx=-mv[Matrix.MTRANS_X]+maxX;
				if(mv[Matrix.MTRANS_Y]+dy>maxY)
					dy=-mv[Matrix.MTRANS_Y]+maxY;
				if(mv[Matrix.MTRANS_X]+dx<minX)
					dx=-mv[Matrix.MTRANS_X]+minX;
				if(mv[Matrix.MTRANS_Y]+dy<minY)
					dy=-mv[Matrix.MTRANS_Y]+minY;
				// When the clamp reduces dx to 0 at a pan edge, or a swipe is already under way,
				// the unclamped delta goes to vtx, so dragging past a zoomed image's edge starts a
				// swipe.
				if(vtx==0 && dx!=0){
					// An axis on which the image is smaller than the view stays locked in place.
					if(vw>bsw)
						dx=0;
					if(vh>bsh)
						dy=0;
					matrix.postTranslate(dx, dy);
					setImageMatrix(matrix);
				}else{
					float ddx=event.getX()-sdx;
					translateView(ddx);
				}
				sdx=event.getX();
				sdy=event.getY();
			}
		}
		if(getPtrCount(event)==2){
			if(isClick)
				isClick=false;
			// ACTION_MASK strips the pointer index bits so the second finger's down is recognised
			// whichever index it has.
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN){ 
				float x1=getPtrX(event,0);
				float y1=getPtrY(event,0);
				float x2=getPtrX(event,1);
				float y2=getPtrY(event,1);
				sdist=(float)Math.hypot(x2-x1, y2-y1);
				pcx=(x1+x2)/2;
				pcy=(y1+y2)/2;
			}
	 
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				// The gesture is applied to a copy of the matrix from pinch start, so scale is
				// cumulative (start distance 200, current 300 gives 1.5) and the stored matrix
				// changes only on release.
				Matrix m=new Matrix();
				m.set(matrix);
				float x1=getPtrX(event,0);
				float y1=getPtrY(event,0);
				float x2=getPtrX(event,1);
				float y2=getPtrY(event,1);
				float dist=(float)Math.hypot(x2-x1, y2-y1);
				float scale=dist/sdist;
				float[] mv=new float[9];
				m.getValues(mv);
				
				// Image size after this step's scale, computed from the scale before postScale.
				int bsw=(int)(w*mv[Matrix.MSCALE_X]*scale);
				int bsh=(int)(h*mv[Matrix.MSCALE_X]*scale);
				m.postScale(scale, scale, pcx, pcy);
	 
				// While shrinking, the axis the image fills is kept flush with the view edges:
				// horizontal for images wider than the view's aspect, vertical otherwise.
				if(scale<1){
					float iratio=(float)w/(float)h;
					float sratio=(float)getWidth()/(float)getHeight();
	 
					m.getValues(mv);
					if(mv[Matrix.MTRANS_X]>0 && iratio>sratio)
						m.postTranslate(-mv[Matrix.MTRANS_X], 0);
					if(mv[Matrix.MTRANS_X]+bsw<getWidth() && iratio>sratio)
						m.postTranslate(getWidth()-(mv[Matrix.MTRANS_X]+bsw), 0);
	 
					if(mv[Matrix.MTRANS_Y]>0 && iratio<=sratio)
						m.postTranslate(0, -mv[Matrix.MTRANS_Y]);
					if(mv[Matrix.MTRANS_Y]+bsh<getHeight() && iratio<=sratio)
						m.postTranslate(0, getHeight()-(mv[Matrix.MTRANS_Y]+bsh));
				}
				setImageMatrix(m);
			}
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP){
				float[] mv=new float[9];
				// Adopts the matrix last displayed by the pinch, then clamps the scale into
				// minScale..maxScale.
				matrix.set(getImageMatrix());
				matrix.getValues(mv);
				if(mv[Matrix.MSCALE_X]<minScale)
					matrix.postScale(minScale/mv[Matrix.MSCALE_X], minScale/mv[Matrix.MSCALE_X]);
				if(mv[Matrix.MSCALE_X]>maxScale){
					matrix.postScale(maxScale/mv[Matrix.MSCALE_X], maxScale/mv[Matrix.MSCALE_X]);
				}
				// Re-read after clamping; each axis is then centred if the image is smaller than
				// the view, or pulled back so no gap shows at either edge.
				matrix.getValues(mv);
				float scale=mv[Matrix.MSCALE_X];
	 
				float scaledWidth=w*scale;
				float scaledHeight=h*scale;
	 
				if(scaledWidth<=getWidth()){
					matrix.postTranslate(-mv[Matrix.MTRANS_X], 0);
					matrix.postTranslate(getWidth()/2-scaledWidth/2, 0);
				}
	 
				if(scaledHeight<=getHeight()){
					matrix.postTranslate(0, -mv[Matrix.MTRANS_Y]);
					matrix.postTranslate(0, getHeight()/2-scaledHeight/2);
				}
	 
				if(scaledWidth>getWidth()){
					if(mv[Matrix.MTRANS_X]<getWidth()-scaledWidth){
						matrix.postTranslate(-mv[Matrix.MTRANS_X], 0);
						matrix.postTranslate(getWidth()-scaledWidth, 0);
					}
					if(mv[Matrix.MTRANS_X]>0){
						matrix.postTranslate(-mv[Matrix.MTRANS_X], 0);
					}
				}
	 
				if(scaledHeight>getHeight()){
					if(mv[Matrix.MTRANS_Y]<getHeight()-scaledHeight){
						matrix.postTranslate(0, -mv[Matrix.MTRANS_Y]);
						matrix.postTranslate(0, getHeight()-scaledHeight);
					}
					if(mv[Matrix.MTRANS_Y]>0){
						matrix.postTranslate(0, -mv[Matrix.MTRANS_Y]);
					}
				}
				setImageMatrixAnimated(matrix);
				// The upper bits hold the index of the lifted finger; the other finger's position
				// becomes the pan anchor so the following one-finger move does not jump.
				int idx=event.getAction()>>8;
				sdx=getPtrX(event, idx==1? 0 : 1);
				sdy=getPtrY(event, idx==1? 0 : 1);
			}
		}
		return true;
	}
	
	/**
	 * Fits the bitmap inside a view of w x h, centred on the short axis. Example: view 480x800,
	 * bitmap 960x640 gives scale 0.5, ty (800-320)/2 = 240; the translate is divided by scale
	 * because postScale multiplies it back.
	 */
	private void viewResize(int w, int h){
		vtx=0;
		float	iratio=(float)this.w/(float)this.h;
		float	sratio=(float)w/(float)h;
		float	scale;
		if(iratio>sratio)
		{
			scale=(float)w/(float)this.w;
			minScale=scale;
			ty=(h-(this.h*scale))/2;
			tx=0;
			matrix.setTranslate(0, ty/scale);
			matrix.postScale(scale, scale);
			// maxScale is the scale that fills the other dimension (here 800/640 = 1.25), then
			// raised to at least 2.
			maxScale=(float)h/(float)this.h;
		}else{
			scale=(float)h/(float)this.h;
			minScale=scale;
			tx=(w-(scale*this.w))/2;
			ty=0;
			matrix.setTranslate(tx/scale, 0);
			matrix.postScale(scale, scale);
			maxScale=(float)w/(float)this.w;
		}
		if(maxScale<2)
			maxScale=2;
		// Small bitmaps are not fitted above 2x. The offset is quartered because postScale(2)
		// doubles it. Example: 100x100 in a 480-wide view gives tx 70, which becomes 140 =
		// (480-200)/2.
		if(minScale>2){
			minScale=2;
			tx=(w-(this.w*2))/4f;
			ty=(h-(this.h*2))/4f;
			matrix.setTranslate(tx, ty);
			matrix.postScale(minScale, minScale);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Any layout change resets zoom and pan to the fitted state. The view size is taken from
		// the layout bounds.
		if(changed){
			matrix=new Matrix();
			matrix.reset();
			viewResize(right-left, bottom-top);
			setImageMatrix(matrix);
		}
	}
	
	public void zoomIn(){
		// Zooms to maxScale, centring along the long axis and aligning the other axis to its top
		// or left edge.
		matrix.setScale(maxScale, maxScale);
		if(maxScale==1)
			matrix.postTranslate(getWidth()/2-w/2, getHeight()/2-h/2);
		else{
			float iratio=(float)w/(float)h;
			float sratio=(float)getWidth()/(float)getHeight();
			if(iratio>sratio)
				matrix.postTranslate(getWidth()/2-(float)w*maxScale/2f, 0);
			else
				matrix.postTranslate(0, getHeight()/2-(float)h*maxScale/2f);
		}
		setImageMatrixAnimated(matrix);
		vtx=0;
	}

	
	public void zoomOut(){
		float[] mv=new float[9];
		matrix.getValues(mv);
		// Returns to minScale centred in the view, regardless of the current pan.
		matrix.setScale(minScale, minScale);
		matrix.postTranslate(getWidth()/2-(w/2*minScale), getHeight()/2-(h/2*minScale));
		setImageMatrixAnimated(matrix);
	}

	// Multi-touch methods are looked up reflectively; falls back to defaults when unavailable.
	private int getPtrCount(MotionEvent ev){
		try{
			Method m=ev.getClass().getMethod("getPointerCount");
			// When the reflective lookup fails the count is 1, so the two-pointer branch of
			// onTouchEvent is never reached.
			return (Integer) m.invoke(ev);
		}catch(Exception x){}
		return 1;
	}
	private float getPtrX(MotionEvent ev, int no){
		try{
			Method m=ev.getClass().getMethod("getX", int.class);
			return (Float) m.invoke(ev, no);
		}catch(Exception x){}
		return 0;
	}
	private float getPtrY(MotionEvent ev, int no){
		try{
			Method m=ev.getClass().getMethod("getY", int.class);
			return (Float) m.invoke(ev, no);
		}catch(Exception x){}
		return 0;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The listener is kept here instead of going to the base view; onTouchEvent calls it after
		// the double-tap timeout.
		clickListener=l;
	}
	
	public void setIsList(boolean is){
		// When true, releasing a swipe can navigate to the next or previous image; otherwise it
		// always springs back.
		isList=is;
	}
	
	private void onDoubleTap(){
		float[] mv=new float[9];
		matrix.getValues(mv);
		float scale=mv[Matrix.MSCALE_X];
		// Exact comparison: only a view sitting at exactly maxScale zooms out; any other scale
		// zooms in.
		if(scale==maxScale)
			zoomOut();
		else
			zoomIn();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Image, tags and neighbour previews all shift by the swipe offset; the translation is
		// undone at the end.
		canvas.translate(vtx, 0);
		super.onDraw(canvas);
		if(tags.length>0 && tagsVisible){
			Matrix m=getImageMatrix();
			Paint p=new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(0f);
			Paint tp=new Paint();
			tp.setColor(0xffffffff);
			tp.setTextSize(15*Global.displayDensity);
			tp.setAntiAlias(true);
			tp.setShadowLayer(2, 0, 1, 0xff000000);
			// First pass: lays out every label rectangle and stops at the first overlap; if any
			// labels overlap, only the selected tag's label is drawn.
			boolean showAllLabels=true;
			Vector<RectF> rects=new Vector<RectF>();
			for(PhotoTag t:tags){
				float x1=(t.x1/100f)*w;
				float y1=(t.y1/100f)*h;
				float x2=(t.x2/100f)*w;
				float y2=(t.y2/100f)*h;
				RectF rect=new RectF(x1, y1, x2, y2);
				m.mapRect(rect);
				float[] mv=new float[9];
				m.getValues(mv);
				float strW=tp.measureText(t.userName);
				float strH=-tp.ascent();
				Paint bgp=new Paint();
				bgp.setColor(0x90000000);
				bgp.setAntiAlias(true);
				float textX=rect.centerX()-(strW/2f);
				// Keeps the label within the image's horizontal extent on screen: right edge
				// first, then left edge, so the left edge wins for labels wider than the image.
				if(textX+strW-mv[Matrix.MTRANS_X]>w*mv[Matrix.MSCALE_X])
					textX=(w*mv[Matrix.MSCALE_X])-strW+mv[Matrix.MTRANS_X];
				if(textX<mv[Matrix.MTRANS_X])
					textX=mv[Matrix.MTRANS_X];
				RectF textRect=new RectF(textX-10*Global.displayDensity, rect.bottom+(2*Global.displayDensity), textX+strW+10*Global.displayDensity, rect.bottom+(2*Global.displayDensity)+strH+(10*Global.displayDensity));
				for(RectF r:rects){
					if(RectF.intersects(textRect, r))
						showAllLabels=false;
				}
				if(!showAllLabels)
					break;
				rects.add(textRect);
			}
			for(PhotoTag t:tags){
				float x1=(t.x1/100f)*w;
				float y1=(t.y1/100f)*h;
				float x2=(t.x2/100f)*w;
				float y2=(t.y2/100f)*h;
				RectF rect=new RectF(x1, y1, x2, y2);
				m.mapRect(rect);
				Rect r=new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
				// Each tag is drawn as a light box plus a dark box one pixel outside it, both more
				// opaque when selected.
				p.setColor(currentTagID==t.id ? 0xa0ffffff : 0x50ffffff);
				drawRect(canvas, r, p);
				p.setColor(currentTagID==t.id ? 0xa0000000 : 0x50000000);
				r.top--;
				r.left--;
				r.bottom++;
				r.right++;
				drawRect(canvas, r, p);
				if(showAllLabels || t.id==currentTagID){
					float[] mv=new float[9];
					m.getValues(mv);
					float strW=tp.measureText(t.userName);
					float strH=-tp.ascent();
					Paint bgp=new Paint();
					bgp.setColor(0x90000000);
					bgp.setAntiAlias(true);
					float textX=rect.centerX()-(strW/2f);
					if(textX+strW-mv[Matrix.MTRANS_X]>w*mv[Matrix.MSCALE_X])
						textX=(w*mv[Matrix.MSCALE_X])-strW+mv[Matrix.MTRANS_X];
					if(textX<mv[Matrix.MTRANS_X])
						textX=mv[Matrix.MTRANS_X];
					RectF textRect=new RectF(textX-10*Global.displayDensity, rect.bottom+(2*Global.displayDensity), textX+strW+10*Global.displayDensity, rect.bottom+(2*Global.displayDensity)+strH+(10*Global.displayDensity));
					canvas.drawRoundRect(textRect, textRect.height()/2f, textRect.height()/2f, bgp);
					canvas.drawText(t.userName, textX, rect.bottom+(19*Global.displayDensity), tp);
					// Holds the selected tag's label; findAndSelectTag tests taps against it.
					if(t.id==currentTagID)
						selectedTagRect=textRect;
				}
			}

		}
		// Next image preview, fitted like viewResize and drawn one view width to the right, so it
		// slides in as vtx goes negative.
		if(nextImage!=null && vtx<0){
			float iratio=(float)nextImage.getWidth()/(float)nextImage.getHeight();
			float sratio=(float)canvas.getWidth()/(float)canvas.getHeight();
			float scale, tx, ty;
			if(iratio>sratio)
			{
				scale=(float)canvas.getWidth()/(float)nextImage.getWidth();
				ty=(canvas.getHeight()-(nextImage.getHeight()*scale))/2;
				tx=0;
			}else{
				scale=(float)canvas.getHeight()/(float)nextImage.getHeight();
				tx=(canvas.getWidth()-(scale*nextImage.getWidth()))/2;
				ty=0;
			}
			if(scale>2){
				scale=2;
				tx=(getWidth()-(nextImage.getWidth()*2))/2f;
				ty=(getHeight()-(nextImage.getHeight()*2))/2f;
			}
			
			Paint p=new Paint();
			p.setAntiAlias(true);
			canvas.drawBitmap(nextImage, new Rect(0, 0, nextImage.getWidth(), nextImage.getHeight()), new RectF(getWidth()+tx, ty, getWidth()+tx+(nextImage.getWidth()*scale), ty+(nextImage.getHeight()*scale)), p);
		}
		// Previous image preview, placed one view width to the left and shown while vtx is
		// positive.
		if(prevImage!=null && vtx>0){
			float iratio=(float)prevImage.getWidth()/(float)prevImage.getHeight();
			float sratio=(float)canvas.getWidth()/(float)canvas.getHeight();
			float scale, tx, ty;
			if(iratio>sratio)
			{
				scale=(float)canvas.getWidth()/(float)prevImage.getWidth();
				ty=(canvas.getHeight()-(prevImage.getHeight()*scale))/2;
				tx=0;
			}else{
				scale=(float)canvas.getHeight()/(float)prevImage.getHeight();
				tx=(canvas.getWidth()-(scale*prevImage.getWidth()))/2;
				ty=0;
			}
			if(scale>2){
				scale=2;
				tx=(getWidth()-(prevImage.getWidth()*2))/2f;
				ty=(getHeight()-(prevImage.getHeight()*2))/2f;
			}
			
			Paint p=new Paint();
			p.setAntiAlias(true);
			canvas.drawBitmap(prevImage, new Rect(0, 0, prevImage.getWidth(), prevImage.getHeight()), new RectF(-getWidth()+tx, ty, -getWidth()+tx+(prevImage.getWidth()*scale), ty+(prevImage.getHeight()*scale)), p);
		}
		canvas.translate(-vtx, 0);
	}
	
	/**
	 * Draws a hairline outline as four separate lines, since the paint has stroke width 0.
	 */
	private void drawRect(Canvas c, Rect r, Paint p){
		c.drawLine(r.left, r.top, r.left, r.bottom, p);
		c.drawLine(r.left-1, r.top, r.right, r.top, p);
		c.drawLine(r.right, r.top, r.right, r.bottom-1, p);
		c.drawLine(r.left, r.bottom, r.right, r.bottom, p);
	}
	
	/**
	 * Accumulates the swipe offset; the matrix is untouched.
	 */
	private void translateView(float dx){
		if(dx==0)
			return;
		vtx+=dx;
		invalidate();
	}
	
	/**
	 * Runs on the Timer thread after the double-tap timeout and ends the window, so the next tap
	 * counts as a first tap again.
	 */
	private class DoubleTapTimerTask extends TimerTask{ 
		public void run() {
			doubleTapStarted=false;
		} 
	}
	
	public void animateTranslate(int dur, boolean s){
		// startAnimation would replace a running matrix animation, so during one the offset jumps
		// straight to its target instead.
		if(matrixAnimating){
			vtx+=dvtx;
		}else{
			svtx=vtx;
			MethodAnimation ma=new MethodAnimation(this, "setTX", null);
			ma.setDuration(dur);
			ma.setInterpolator(s ? new DecelerateInterpolator() : new LinearInterpolator());
			startAnimation(ma);
		}
	}
	
	public void setTX(float time){
		// time goes from 0 to 1 over the animation, moving vtx from svtx to svtx+dvtx.
		vtx=svtx+(dvtx*time);
		invalidate();
	}
	
	public void setTags(PhotoTag[] t){
		// Null becomes an empty array, so tags.length can be read without a null check.
		if(t!=null)
			tags=t;
		else
			tags=new PhotoTag[0];
		invalidate();
	}
	
	private void postNext(){
		// The current bitmap becomes the left neighbour. The delay lets the 200 ms slide finish
		// before vtx resets and the listener is told.
		prevImage=bitmap;
		postDelayed(new Runnable(){
			public void run(){
				vtx=0;
				nextImage=null;
				setImageBitmap(null);
				if(navListener!=null)
					navListener.onNavNext();
			}
		}, 220);
	}
	
	private void postPrev(){
		// Mirror of postNext: the current bitmap becomes the right neighbour, after the 150 ms
		// slide.
		nextImage=bitmap;
		postDelayed(new Runnable(){
			public void run(){
				vtx=0;
				prevImage=null;
				setImageBitmap(null);
				if(navListener!=null)
					navListener.onNavPrev();
			}
		}, 170);
	}
	
	public void setNavListener(OnNavListener nl){
		navListener=nl;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public Bitmap getPrevImage(){
		return prevImage;
	}
	public Bitmap getNextImage(){
		return nextImage;
	}
	
	private void setImageMatrixAnimated(final Matrix m){
		// The animation starts from the currently displayed matrix, and its target values are read
		// when the posted runnable runs. matrixAnimating stays true for its 200 ms so
		// animateTranslate does not interrupt it.
		post(new Runnable(){
			public void run(){
				matrixAnimating=true;
				MatrixAnimation ma=new MatrixAnimation(getImageMatrix(), m);
				ma.setDuration(200);
				ma.setInterpolator(new DecelerateInterpolator(2));
				startAnimation(ma);
			}
		});
		postDelayed(new Runnable(){
			public void run(){
				matrixAnimating=false;
			}
		}, 200);
	}
	
	/**
	 * Returns true when the tap was consumed by the tags, which suppresses the click and
	 * double-tap handling.
	 */
	private boolean findAndSelectTag(float x, float y){
		if(!tagsVisible)
			return false;
		if(tags.length>0){
			Matrix m=getImageMatrix();
			for(PhotoTag tag:tags){
				float x1=(tag.x1/100f)*w;
				float y1=(tag.y1/100f)*h;
				float x2=(tag.x2/100f)*w;
				float y2=(tag.y2/100f)*h;
				RectF rect=new RectF(x1, y1, x2, y2);
				m.mapRect(rect);
				// The first tag whose on-screen box contains the tap becomes selected, and any
				// pending double tap is dropped.
				if(rect.contains(x, y)){
					currentTagID=tag.id;
					invalidate();
					doubleTapStarted=false;
					return true;
				}
			}
		}
		// A tap on the selected tag's label opens WallActivity for that tag's user when the user
		// id is positive; the tap is consumed either way.
		if(currentTagID!=-1 && selectedTagRect!=null && selectedTagRect.contains(x, y)){
			for(PhotoTag t:tags){
				if(t.id==currentTagID){
					if(t.userID>0){
						Intent intent=new Intent(getContext(), WallActivity.class);
						intent.putExtra("wall_id", t.userID);
						getContext().startActivity(intent);
					}
					break;
				}
			}
			return true;
		}
		// A tap outside every tag and label clears the selection.
		currentTagID=-1;
		invalidate();
		return false;
	}
	
	public void setNextImage(Bitmap bmp){
		nextImage=bmp;
	}
	
	public void setPrevImage(Bitmap bmp){
		prevImage=bmp;
	}
	
	public void setTagsVisible(boolean v){
		tagsVisible=v;
		invalidate();
	}
	

	/**
	 * Animates between two matrices by linearly interpolating all nine values, which suits the
	 * scale and translate matrices used here.
	 */
	private class MatrixAnimation extends Animation{

		float[] from=new float[9];
		float[] diff=new float[9];
		
		public MatrixAnimation(Matrix from, Matrix to) {
			from.getValues(this.from);
			to.getValues(diff);
			for(int i=0;i<9;i++)
				diff[i]-=this.from[i];
		}
		
		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			// The Transformation is cleared so the view itself is not transformed; each frame
			// instead sets the image matrix directly.
			t.clear();
			float[] v=new float[9];
			for(int i=0;i<9;i++)
				v[i]=from[i]+(diff[i]*interpolatedTime);
			Matrix m=new Matrix();
			m.setValues(v);
			setImageMatrix(m);
		}
		
	}
	
}
