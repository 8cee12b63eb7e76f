/*
 * Shows and dismisses modal dialogs for one Context: a progress indicator, either a bare rotating
 * image or a ProgressDialog with text, and an alert built on a reused AlertDialog.Builder with up
 * to three buttons. Button listeners must be set before an alert is shown, since each show reads
 * them to decide which buttons appear. A timed progress indicator is watched by a background
 * thread that dismisses it and posts message 128, so onTimeout runs through the Handler. Many of
 * the short public methods are aliases that forward to a few core methods.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;

public class DialogManager {
	private Context context = null;
	private Dialog dialog = null;
	private DialogInterface.OnClickListener positiveListener = null;
	private DialogInterface.OnClickListener neutralListener = null;
	private DialogInterface.OnClickListener negativeListener = null;
    private DialogInterface.OnCancelListener cancelListener = null;
	private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
	private AlertDialog.Builder builder = null;
    /**
     * When above zero, each alert that is shown starts timeoutTask, which closes that alert after
     * this many milliseconds.
     */
    private long timeoutMillis = 0;
    /**
     * True while the current alert was shown as an error; showAlertWithTextSize then refuses to
     * replace it, and dismissAlert clears it.
     */
    private boolean isError = false;

    private TimeoutListener timeoutListener = null;
    /**
     * Called through message 128 when a timed progress indicator is still showing at the end of
     * its wait; it is not called if that indicator was dismissed or replaced first.
     */
    public interface TimeoutListener{
        public void onTimeout();
    }

    // 128: progress timed out, 129: dismiss the alert passed in msg.obj
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // The Handler is built with no Looper argument, so it runs on the Looper of the thread
        // that constructed this object, and that thread must have a Looper.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 128:
                    if (timeoutListener != null) {
                        timeoutListener.onTimeout();
                    }
                    break;
                case 129:
                    AlertDialog alert = (AlertDialog) msg.obj;
                    if (alert != null && alert.isShowing()) {
                        alert.dismiss();
                    }
                    break;
            }
        }
    };

	public DialogManager(Context ctx) {
		context = ctx;
	}

	/**
	 * Reports true if either kind of progress indicator is up; alerts are not counted.
	 */
	public boolean isProgressShowing() {
		boolean ret = false;
		if (dialog != null && dialog.isShowing()) {
			ret = true;
		}
        if (progressDialog != null && progressDialog.isShowing()) {
        	ret = true;
        }
		return ret;
	}


    public void setPositiveListener(DialogInterface.OnClickListener l) {
        positiveListener = l;
    }

    public void setNegativeListener(DialogInterface.OnClickListener l) {
        negativeListener = l;
    }

    public void setNeutralListener(DialogInterface.OnClickListener l) {
        neutralListener = l;
    }

    public TimeoutListener getTimeoutListener() {
        return timeoutListener;
    }

    public void setTimeoutListener(TimeoutListener l) {
        this.timeoutListener = l;
    }


	public void dismissProgress() {
		if (dialog != null && dialog.isShowing()) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is already
				// detached; it is logged and the method carries on.
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

		// Both fields are cleared even when nothing was showing, so the timer thread of an earlier
		// indicator no longer matches either field and will not report a timeout.
		dialog = null;
        progressDialog = null;
	}

	/**
	 * Also closes any progress indicator and drops the builder and the error flag, so the next
	 * alert starts on a new builder and can be shown whatever the previous alert was.
	 */
	public void dismissAlert() {
        dismissProgress();
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
        alertDialog = null;
		builder = null;
        isError = false;
	}

	// The same jobs under the other names the screens call them by.
	public void dismiss() { dismissAlert(); }
	public void release() { dismissAlert(); }
	public void close() { dismissAlert(); }
	public void reset() { dismissAlert(); }
	public void pause() { dismissAlert(); }
	public void dismissAll() { dismissAlert(); }
	public void dismissDialogs() { dismissAlert(); }
	public void dismissLoading() { dismissProgress(); }
	public void hideProgress() { dismissProgress(); }
	public boolean isShowing() { return isProgressShowing(); }
	public boolean isLoadingShowing() { return isProgressShowing(); }
	public boolean isWaiting() { return isProgressShowing(); }
	public boolean isWaitingShown() { return isProgressShowing(); }
	public boolean isSpinnerShowing() { return isProgressShowing(); }
	public boolean isLoadingShown() { return isProgressShowing(); }
	public void showWaitingMessage(String text, long timeMillis) { showMessageTimed(text, timeMillis); }
	public void showWaiting() { showSpinner(); }
	public void showWaiting(long timeMillis) { showSpinnerTimed(timeMillis); }
	public void showBusy(long timeMillis) { showSpinnerTimed(timeMillis); }
	public boolean showMessageDialog(boolean error, String title, String message) { return showAlert(error, title, message); }
	public boolean showChoice(boolean error, String title, String message, String btnLeft, String btnCenter, String btnRight) {
		return showAlertButtons(error, title, message, btnLeft, btnCenter, btnRight);
	}
	public void setOnConfirm(DialogInterface.OnClickListener l) { setPositiveListener(l); }
	public void setOnNeutral(DialogInterface.OnClickListener l) { setNeutralListener(l); }
	public void setOnCancel(DialogInterface.OnClickListener l) { setNegativeListener(l); }
	public void show() { showSpinner(); }
	public void showProgress() { showSpinner(); }
	public void showLoading() { showSpinner(); }
	public void showLoadingDialog() { showSpinner(); }
	public void show(long timeMillis) { showSpinnerTimed(timeMillis); }
	public void showProgress(long timeMillis) { showSpinnerTimed(timeMillis); }
	public void showLoading(long timeMillis) { showSpinnerTimed(timeMillis); }
	public void startTimeout(long timeMillis) { showSpinnerTimed(timeMillis); }
	/**
	 * The two-argument form always passes true for the cancelable flag.
	 */
	public void showProgress(String text, long delayMillis) { showProgress(text, delayMillis, true); }
	public boolean showMessage(boolean error, String title, String message) { return showAlert(error, title, message); }
	public boolean show(boolean error, String title, String message) { return showAlert(error, title, message); }
	public boolean showDialog(boolean error, String title, String message) { return showAlert(error, title, message); }
	public boolean showConfirm(boolean error, String title, String message) { return showAlert(error, title, message); }
	public boolean showAlert(boolean error, String title, String message, String btnLeft, String btnCenter, String btnRight) {
		return showAlertButtons(error, title, message, btnLeft, btnCenter, btnRight);
	}
	public void setConfirmListener(DialogInterface.OnClickListener l) { setPositiveListener(l); }
	public void setOnConfirmListener(DialogInterface.OnClickListener l) { setPositiveListener(l); }
	public void setCancelListener(DialogInterface.OnClickListener l) { setNegativeListener(l); }
	public void setOnCancelListener(DialogInterface.OnClickListener l) { setNegativeListener(l); }
	public void setOnNegativeListener(DialogInterface.OnClickListener l) { setNegativeListener(l); }

	/**
	 * No text selects the bare rotating-image indicator, and a zero delay starts no timer.
	 */
	public void showSpinner() {
		showProgress(null, 0, true);
	}

	public void showSpinnerTimed(long timeMillis) {
		showProgress(null, timeMillis, true);
	}

    public void showMessage(String text) {
        showProgress(text, 0, true);
    }

    public void showMessageTimed(String text, long timeMillis) {
        showProgress(text, timeMillis, true);
    }

	/**
	 * Replaces any indicator already up, since dismissProgress runs first. A null or empty text
	 * builds a plain Dialog holding a rotating spinner image, cancelable per the flag; any other
	 * text builds an indeterminate ProgressDialog, which is cancelable whichever flag is passed.
	 * Afterwards exactly one of dialog and progressDialog is non-null.
	 */
	public void showProgress(String text, final long delayMillis, boolean canceled) {
		dismissProgress();

        if(text == null || text.equals("")){
    		ImageView progress = new ImageView(context);
    		progress.setImageResource(R.drawable.spinner_48_inner_holo);
            Animation progressAnimation = AnimationUtils.loadAnimation(context,R.drawable.anim_rotate_loading);
            progress.startAnimation(progressAnimation);

    		dialog = new Dialog(context,R.style.dialogSimple);

    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(progress);
    		
    		if(canceled){
                dialog.setCancelable(true);
            }else{
            	dialog.setCancelable(false);
            }

    		try {
                // A BadTokenException is logged; the field keeps the dialog, but isShowing then
                // reports false.
                dialog.show();
            }
            catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }else{
        	
        	progressDialog = new ProgressDialog(context,R.style.dialogSimple);
        	progressDialog.setView(null);
            progressDialog.setInverseBackgroundForced(true);

        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	
            progressDialog.setMessage(text);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            
            try {
                progressDialog.show();
            }
            catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
        
        // The wait runs off the calling thread. The progress dialog shown here, if it is still up
        // at the end, is dismissed, and code 128 is posted so onTimeout runs on the handler's
        // thread; a newer one shown since then is left to its own wait.
        if (delayMillis > 0) {
            // Only the field assigned by this call is non-null, so this captures the indicator
            // just created. Example: showSpinnerTimed(5000) followed two seconds later by
            // showMessage("x") leaves dialog null and progressDialog pointing at the new dialog at
            // the five-second mark, so neither check matches and no 128 is posted.
            final Dialog shown = dialog != null ? dialog : progressDialog;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted or failed sleep still falls through to the check in
                        // finally.
                        Thread.sleep(delayMillis);
                    } catch (Exception e) {

                    } finally {
                        // only report a timeout when this progress dialog is still showing
                        if (shown != null && dialog == shown && shown.isShowing()) {
                            try {
                                shown.dismiss();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(128);
                        } else if (shown != null && progressDialog == shown && shown.isShowing()) {
                            try {
                                shown.dismiss();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(128);
                        }
                    }
                }
            }).start();
        }
	}

    public boolean showAlert(boolean error, String title, String message) {
        // Empty labels mean each button that has a listener gets its default caption.
        return showAlertButtons(error, title, message, "", "", "");
    }

    public boolean showAlertButtons(boolean error, String title,
                                    String message, String btnLeft, String btnCenter,
                                    String btnRight) {
        return showAlertWithTextSize(error, title, message,  btnLeft,  btnCenter,
                btnRight, 0);
    }

	public boolean showAlertWithTextSize(boolean error, String title,
			                          String message, String btnLeft, String btnCenter,
			                          String btnRight, int fontSize) {
		// The icon is the only visible difference between error and non-error alerts; the flag
		// also decides replacement below.
		int icon = R.drawable.ic_dialog_info;
        if(error){
            icon = R.drawable.ic_dialog_alert;
        }

		// The builder persists between alerts until dismissAlert, so every call writes each
		// setting below again, including clearing buttons that have no listener.
		if (builder == null) {
			builder = new AlertDialog.Builder(context,R.style.LittleDialogTheme);
		}
		if (alertDialog != null && alertDialog.isShowing()) {
            // an error alert that is still showing is not replaced
            if (isError) {
                // Example: while an alert shown with showAlert(true, ...) is still up, a following
                // showAlert(false, ...) returns false and the first alert stays as it was.
                return false;
            }
            try {
                // A non-error alert that is still up is closed and replaced by the new one.
                alertDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            alertDialog = null;
		}
        isError = error;
		builder.setTitle(title);
        builder.setMessage(message);
		builder.setIcon(icon);

        // A label is read only when the matching listener is set, and must then be non-null; an
        // empty label takes the default caption written here. Listener fields keep their value
        // across alerts until set again.
        if (negativeListener != null) {
            if (btnLeft.equals("")) {
                btnLeft = "確定";
            }
            builder.setNegativeButton(btnLeft,negativeListener);
        } else {
            // Clears a button left on the reused builder by an earlier alert.
            builder.setNegativeButton("", null);
        }

        if (neutralListener != null) {
            if (btnCenter.equals("")) {
                btnCenter = "放棄";
            }
            builder.setNeutralButton(btnCenter, neutralListener);
        } else {
            builder.setNeutralButton("", null);
        }

		if (positiveListener != null) {
            if (btnRight.equals("")) {
                btnRight = "取消";
            }
            builder.setPositiveButton(btnRight, positiveListener);
        } else {
            builder.setPositiveButton("", null);
        }

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        try {
            alertDialog = builder.create();
            alertDialog.show();

            // Started only after show, because timeoutTask does nothing for an alert that is not
            // showing.
            if (timeoutMillis > 0) {
                new Thread(timeoutTask).start();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            return false;
        }

		// The message view is looked up after create and show, once the dialog's content exists;
		// zero keeps the theme's text size.
		if (fontSize > 0) {
			TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);
			if (tv != null) {
				tv.setTextSize(fontSize);
			}
		}

        return true;
	}

    /**
     * Polls once a second until the alert it captured closes or timeoutMillis has passed, then
     * posts message 129 carrying that alert, so the handler dismisses that alert and not a newer
     * one. timeoutMillis is read once at start. Example: with 3000 it sleeps about three times
     * before posting.
     */
    Runnable timeoutTask = new Runnable() {
        public void run() {
            AlertDialog alert = alertDialog;
            long starttime = System.currentTimeMillis();
            long delayMillis = timeoutMillis;
            if (alert != null && alert.isShowing()) {
                if (delayMillis > 0) {
                    while (alert.isShowing()) {
                        if (System.currentTimeMillis() - starttime < delayMillis) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            Message msg = new Message();
                            msg.obj = alert;
                            msg.what = 129;
                            handler.sendMessage(msg);
                            break;
                        }
                    }
                }
            }
        }
    };
}
