/*
 * Runs no visual change itself; on each animation frame it calls a named method on a target by
 * reflection, passing the interpolated time and, when given, a fixed extra argument.
 */
package com.syvitix.android;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

public class MethodAnimation extends Animation{
	Object obj;
	Method method;
	Object param;
	public MethodAnimation(Object obj, String method, Object param) {
		if(param==null){
			try{
				this.obj=obj;
				// getMethod finds public methods, inherited ones included, that take a single
				// float.
				this.method=obj.getClass().getMethod(method, float.class);
				// A public method of a class that is not public, such as an anonymous one, needs it too.
				this.method.setAccessible(true);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}else{
			try{
				this.obj=obj;
				this.param=param;
				// getDeclaredMethod finds only methods declared on the object's own class that
				// take (float, int); param must be an Integer to match.
				this.method=obj.getClass().getDeclaredMethod(method, float.class, int.class);
				this.method.setAccessible(true);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The cleared transformation leaves the view unchanged; only the invoked method's effect
		// is shown.
		t.clear();
		try{
			if(param==null){
				method.invoke(obj, interpolatedTime);
			}else{
				method.invoke(obj, interpolatedTime, param);
			}
		}catch(Exception x){
		}
	}
}
