/*
 * Streams a media file from a URL into a native decoder and plays the decoded video and audio
 * through a SurfaceHolder and an AudioTrack. start() runs run() on its own thread: openInput opens
 * the connection and starts a download thread that feeds bytes to writeInput, then doPlay blocks
 * until playback ends. initFormat, writeAudio, frameReady and seekHTTP have no caller in this
 * class. Once initFormat has run, three more threads exist: a render thread woken through
 * frameLock, an audio thread woken through the audioTrack monitor, and a position thread. The
 * audio ring buffer and the buffering flags are plain fields read and written by several of these
 * threads.
 */
package com.syvitix.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.syvitix.android.LegacyNativeLibraries;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class NativeVideoPlayer implements Runnable {

    private SurfaceHolder holder;
    private String file;
    private URLConnection conn;
    private int minAudioBufferSize = 0;
    public Callback callback;
    /**
     * Set by seekHTTP to make the download thread leave its read loop; that thread clears it
     * again.
     */
    private boolean needStopBuffering = false;
    /**
     * Byte offset the current connection starts from, so buffering percentages stay relative to
     * the whole file.
     */
    private int bufferingOffset = 0;
	private float audioDelay = 0;
	private long lastDelayUpdate = 0;
	private boolean buffering = false;
	private int fps;
	private int tfps;
	/**
	 * Publishes the frames counted in tfps over the last second into fps, which the audio thread
	 * uses to turn its delay into a frame count.
	 */
	private TimerTask fpsTimerTask = new TimerTask() {		
		@Override
		public void run() {
			fps=tfps;
			tfps=0;
		}
	};
	private boolean mono;
	
	/**
	 * frameLock signals the render thread that a frame is ready; bufferLock lets seekHTTP wait for
	 * the download thread.
	 */
	private Object frameLock, bufferLock;


    public static interface Callback {
        void nativePlayerPositionUpdate(int position);
        void nativePlayerBufferingUpdate(int percent);
        void nativePlayerError(int code);
        void nativePlayerCompleted();
        void nativePlayerReady(int width, int height);
    }
    public NativeVideoPlayer(Context _ctx)
    {
    	context=_ctx;
    	frameLock=new Object();
    	bufferLock=new Object();
    }
    public void setSurfaceHolder(SurfaceHolder sh)
    {
    	holder=sh;
    	// A version above 9 gets a 32-bit surface, matching the 4-byte-per-pixel path in the
    	// render thread.
    	if (Integer.parseInt(Build.VERSION.SDK)>9)
    		sh.setFormat(PixelFormat.RGBA_8888);
    }
    public void setDataSource(String ds)
    {
    	file=ds;
    }
    public void start()
    {
    	new Thread(this).start();
    }
    
    private Context context;
    private int w, h;
    private int len;
    
    private AudioTrack audioTrack;
    private byte[] buffer;
    
    private void startRenderThread()
    {
		new Thread(new Runnable(){
			public void run(){
				// The size comes from initFormat; a negative dimension is reported as error 1 and
				// no render loop starts.
				if(w<0 || h<0){
					if(callback!=null)
                        callback.nativePlayerError(1);
					return;
				}
                try{
                    // With 4 bytes per pixel the bitmap is ARGB_8888, otherwise RGB_565, so the
                    // direct buffer holds w*h*bpp bytes; a 640x360 frame at 4 bpp needs 921600
                    // bytes.
                    int bpp=Integer.parseInt(Build.VERSION.SDK)>9 ? 4 : 2;
                    IntBuffer ibuf;
                    ibuf=ByteBuffer.allocateDirect(w*h*bpp).asIntBuffer();
                    Bitmap bmp=Bitmap.createBitmap(w, h, bpp==4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    DisplayMetrics m=context.getResources().getDisplayMetrics();
                    float scale=(float)m.heightPixels/(float)h;
                    Log.d("vk", "scale="+scale);
                    Paint bpaint=new Paint();
                    bpaint.setFilterBitmap(true);
                    Rect srcRect=new Rect(0, 0, w, h);
                    Timer fpsTimer=new Timer();
                    fpsTimer.scheduleAtFixedRate(fpsTimerTask, 1000, 1000);
                    Paint fpaint=new Paint();
                    fpaint.setTextSize(15);
                    fpaint.setColor(0xFFFF00FF);
                    // Each pass waits for frameReady, fills the buffer natively and stretches the
                    // frame across the whole canvas. A notify sent while this thread is drawing
                    // finds no waiter, so that frame is not drawn.
                    while(true){
                        try{
                            synchronized(frameLock){
                                frameLock.wait();
                            }
                        }catch(Exception x){
                        }
                        if(holder!=null){
                            Canvas c=holder.lockCanvas();
                            if(c!=null){
                                ibuf.rewind();
                                renderToBuffer(ibuf, bpp);
                                ibuf.rewind();
                                bmp.copyPixelsFromBuffer(ibuf);
                                c.drawBitmap(bmp, srcRect, new Rect(0, 0, c.getWidth(), c.getHeight()), bpaint);
                                holder.unlockCanvasAndPost(c);
                                tfps++;
                            }
                        }
                    }
                }catch(Exception x){
                    if(callback!=null)
                        callback.nativePlayerError(1);
                }
			}
		}).start();
    }
    private void frameReady(){
    	synchronized(frameLock){
    		frameLock.notify();
    	}
    }
    private void openInput()
    {
    	try{
    		URL url=new URL(file);
    		conn=url.openConnection();
    		// After a seek, the Range header "bytes=N-" asks the server for data from offset N
    		// onward.
    		if(bufferingOffset>0){
    			conn.setRequestProperty("Range", "bytes="+bufferingOffset+"-");
    		}
            conn.setUseCaches(false);
            conn.connect();
            new Thread(new Runnable() {
                public void run() {
                	try{
                		buffering=true;
                        int prevReported=0;
                        InputStream is=conn.getInputStream();
                        try{ Log.d("vk", conn.getHeaderField("content-range")); }catch(Exception x){}
                        // The length is fetched only on the first connection, so later ranged
                        // requests keep the full file length.
                        if(len==0){
                        	len=conn.getContentLength();
                        	setContentLength(len);
                        }
                        // Caps the native input buffer at 13% of RAM: 2000000 kB gives 260000 *
                        // 1024 = 266240000 bytes, unless the file is shorter.
                        initInputBuffer(Math.min(len, ((int)(getRamSize()*0.13f))*1024));
                        // Releases seekHTTP, which waits until the new input buffer exists.
                        synchronized(bufferLock){
                        	bufferLock.notify();
                        }
                        byte[] buf=new byte[4096];
                        while(true){
                        	int r;
                            r=is.read(buf);
                            if(r<=0 || needStopBuffering)
                                break;
                            writeInput(buf, r);
                            bufsize+=r;
                            // Percentage of the whole file: offset 0, 500000 bytes buffered and
                            // len 1000000 give 50. It is reported only when it changes.
                            int f=(int)((float)(bufferingOffset+bufsize)/(float)len*100f);
                            if(f!=prevReported){
                            	prevReported=f;
                            	if(callback!=null)
                                    callback.nativePlayerBufferingUpdate(f);
                            }
                        }
                        is.close();
                        // Only a stop requested by seekHTTP notifies bufferLock here; a normal end
                        // of stream does not.
                        if(needStopBuffering){
	                        needStopBuffering=false;
	                        synchronized(bufferLock){
	                        	bufferLock.notify();
	                        }
                        }
                	}catch(Exception x){
                        Log.w("VK_FFPlayer", x);
                        if(callback!=null)
                        	callback.nativePlayerError(-1);
                    }
                	buffering=false;
                }
            }).start();
    	}catch(Exception x){
            Log.w("VK_FFPlayer", x);
            if(callback!=null)
            	callback.nativePlayerError(-1);
        }
    }
    private void initFormat(int rate, int _channels, int w, int h)
    {
    	Log.d("VK_FFPlayer", "initaudio "+rate);
    	this.w=w;
    	this.h=h;
    	
    	startRenderThread();
    	
    	// The AudioTrack buffer is 1.5 times the platform minimum for 16-bit PCM, and the ring
    	// buffer holds 50 such chunks: a minimum of 7104 gives 10656 and 532800 bytes.
    	int bs=(int)((float)AudioTrack.getMinBufferSize(rate, _channels==2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)*1.5f);
    	// Stored before the fallback, so if getMinBufferSize fails this threshold stays
    	// non-positive and writeAudio wakes the audio thread on any data.
    	minAudioBufferSize=bs;
    	if(bs<=0) bs=2048;
    	Log.d("VK_FFPlayer", "bufsize="+bs);
        final int bufsize=bs;
        buffer=new byte[bufsize*50];
    	audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, rate, _channels==2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
    	audioTrack.play();
        final int ch=_channels;
    	new Thread(new Runnable(){
    		public void run(){
    			byte[] b=new byte[bufsize];
                try{
                // Each wake-up from writeAudio copies one chunk of bufsize bytes from the ring
                // buffer to the AudioTrack.
                while(true){
                        try{
                            synchronized(audioTrack){
                                audioTrack.wait();
                            }
                        }catch(Exception x){}

                    // Unread bytes plus half a chunk per channel count: write 40000, read 10000,
                    // chunk 4000, stereo gives 32000 bytes, divided by rate*2 (88200 at 44100 Hz)
                    // about 0.36 s.
                    int delay;
                    if(bufWritePos>bufReadPos)
                        delay=bufWritePos-bufReadPos+bufsize/ch;
                    else
                        delay=buffer.length-bufReadPos+bufWritePos+bufsize/ch;
                    audioDelay=(float)delay/(rate*2);
                    // too far behind: skip ahead to the most recent chunk
                    if(audioDelay>.7){
                        // Moves the read position to one chunk behind the writer, wrapping: writer
                        // at 1000, chunk 4000, length 200000 gives 197000.
                        bufReadPos=bufWritePos-bufsize;
                        if(bufReadPos<0) bufReadPos+=buffer.length;
                    }

                    // At most every 10 s the native side is told the delay in frames; 25 fps and
                    // 0.36 s give 9.
                    if((System.currentTimeMillis()-lastDelayUpdate)>10000 && (int)(fps*audioDelay)>0){
                        setDelay((int)(fps*audioDelay));
                        lastDelayUpdate=System.currentTimeMillis();
                    }

                    // A chunk that would reach the end of the ring is read in two parts, the rest
                    // from index 0.
                    if(bufReadPos+bufsize<buffer.length){
                        System.arraycopy(buffer, bufReadPos, b, 0, bufsize);
                        bufReadPos+=bufsize;
                    }else{
                        int r1=buffer.length-bufReadPos;
                        int r2=bufsize-r1;
                        System.arraycopy(buffer, bufReadPos, b, 0, r1);
                        System.arraycopy(buffer, 0, b, r1, r2);
                        bufReadPos=r2;
                    }

                        audioTrack.write(b, 0, bufsize);
                }
                }catch(Exception x){}
            }
        }).start();
        if(callback!=null)
        	callback.nativePlayerReady(w, h);
        startUpdatingPosition();
    }
    private int bufReadPos, bufWritePos;
    private int bufsize;
    /**
     * Appends decoded PCM to the ring buffer, wrapping at the end: length 1000, write position 900
     * and 200 bytes give r1 100, r2 100 and a new position of 100. The audio thread is woken only
     * when more than minAudioBufferSize bytes are unread.
     */
    protected void writeAudio(byte[] data, int num){
    	if(bufWritePos+num<buffer.length){
            System.arraycopy(data, 0, buffer, bufWritePos, num);
            bufWritePos+=num;
        }else{
            int r1=buffer.length-bufWritePos;
            int r2=num-r1;
            System.arraycopy(data, 0, buffer, bufWritePos, r1);
            System.arraycopy(data, r1, buffer, 0, r2);
            bufWritePos=r2;
        }
        if((bufWritePos>bufReadPos && bufWritePos-bufReadPos>minAudioBufferSize) || (bufWritePos<=bufReadPos && bufWritePos+buffer.length-bufReadPos>minAudioBufferSize)){
            synchronized(audioTrack){
                audioTrack.notify();
            }
        }
    }
    /**
     * Bytes downloaded since the current connection's offset; seekHTTP resets it to zero.
     */
    private int getBufferedSize(){
    	return bufsize;
    }
    /**
     * Once a second the position is sent to the callback while native playback reports it is
     * playing.
     */
    private void startUpdatingPosition(){
        new Thread(new Runnable(){
        	public void run(){
        		while(true){
        			if(callback!=null && isPlaying()){
                        callback.nativePlayerPositionUpdate((int)(getPosition()));
					}
        			try{
        				Thread.sleep(1000);
        			}catch(Exception x){}
        		}
        	}
        }).start();
    }
    /**
     * pause and resume use audioTrack, so initFormat must have run first.
     */
    public void pause(){
    	audioTrack.pause();
    	nativePause();
    }
    public void resume(){
    	audioTrack.play();
    	nativeResume();
    }
    /**
     * Reads the first line of /proc/meminfo in kB: "MemTotal:   2000000 kB" is cut at " kB" and
     * its last space-separated token gives 2000000. An IOException yields 1000.
     */
    private int getRamSize(){
    	try(RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")){
	        String load = reader.readLine();
	        Log.i("VK_FFPlayer", load);
	        String[] trm=load.split(" kB")[0].split(" ");
	        int ram=Integer.parseInt(trm[trm.length-1]);
	        return ram;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return 1000;
    }
    static{
    	// Runs when the class loads, so the native methods below are bound before any instance
    	// exists.
    	LegacyNativeLibraries.load("ffmpeg");
        LegacyNativeLibraries.load("vkplayer");
    }
    @Override
    public void run() {
        openInput();
        // The second argument is 1 above version 9 and 0 otherwise; completion is reported once
        // doPlay returns.
        doPlay(file, Integer.parseInt(Build.VERSION.SDK)>9 ? 1 : 0, false);
    	if(callback!=null)
    		  callback.nativePlayerCompleted();
    }
    public native void stop();
    public native void seek(int pos);
    /**
     * Restarts the download at a byte offset. Offsets outside [0, len) are ignored. A running
     * download is first stopped, with a wait for its notify. The method then reconnects and blocks
     * until the new thread has created its input buffer.
     */
    private void seekHTTP(int offset){
    	Log.i("vk", "SEEK HTTP -> "+offset);
    	if(offset>=len || offset<0) return;
    	if(buffering){
    		needStopBuffering=true;
	    	synchronized(bufferLock){
	    		try{
	    			bufferLock.wait();
	    		}catch(Exception x){}
	    	}
    	}
    	bufferingOffset=offset;
    	bufsize=0;
    	openInput();
    	synchronized(bufferLock){
    		try{
    			bufferLock.wait();
    		}catch(Exception x){}
    	}
    }
    public native boolean isPlaying();
    public native double getPosition();
    private native void doPlay(String file, int numCores, boolean forceAudioMono);
    private native void renderFrame();
    private native void surfaceResized(int w, int h);
    private native void renderToBuffer(IntBuffer dst, int bpp);
    private native void setContentLength(int l);
    private native void initInputBuffer(int size);
    private native void writeInput(byte[] data, int size);
    public native void setDelay(int frames);
    private native void nativePause();
    private native void nativeResume();
    private boolean useGL=false;
}
