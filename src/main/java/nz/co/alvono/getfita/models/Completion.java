/*
 * Hands an asynchronous result to done by posting it to the handler, so done runs on the handler's
 * thread and not on the caller's.
 */
package nz.co.alvono.getfita.models;

import android.os.Handler;

public abstract class Completion {

	/**
	 * Created with no looper argument, so it is bound to the looper of whichever thread first
	 * loads this class.
	 */
	private static final Handler _handler = new Handler();

    public void invoke(final Object result) {
    	
        synchronized (_handler) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    done(result);
                }
                
            });
        }

    }

    public abstract void done(Object result);

}
