/*
 * Shows alert dialogs titled with the app name. The message dialog has one OK button and can close
 * itself after a delay and finish the activity. The confirm dialog reports the chosen button's
 * code to the activity through DialogListener, and its optional timer dismisses it and reports
 * cancel. showDialog is shorthand for a confirm dialog with default labels and no timer. A static
 * helper reaches the system status bar service by reflection.
 */
package net.calrinex.support.livelet.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.calrinex.support.livelet.R;

public class RationaleDialog {
    /**
     * Set on each showConfirmDialog call from the activity, which must implement DialogListener or
     * the cast throws ClassCastException.
     */
    private DialogListener listener;
    // The confirm dialog's auto-close timer, stopped when a button is chosen
    private CountDownTimer timer;
    public RationaleDialog(){
    }

    // Receives the codes passed to the confirm dialog when a button is chosen
    public interface DialogListener {
        void onConfirm(int code);
        void onCancel(int code);
    }

    /**
     * message is a string resource id; the three zeros select the default OK and Cancel labels and
     * turn off auto-close.
     */
    public void showDialog(final Activity activity, final int confirm, final int cancel, int message) {
        showConfirmDialog(activity, confirm, cancel, activity.getString(message), 0, 0, 0);
    }

    /**
     * secondsToClose of zero or less keeps the dialog open until OK is pressed; when finish is
     * true, both OK and the timeout finish the activity.
     */
    public void showMessageDialog(final Activity activity, String message, int secondsToClose, final boolean finish){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        //Set Title
        builder.setTitle(activity.getString(R.string.app_name));

        //set Message
        builder.setMessage(message);

        //set Positive button
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (finish)
                    activity.finish();
            }
        });

        //create and show Alert Dialog
        final AlertDialog dialog = builder.show();

        if (secondsToClose > 0) {
            // The tick interval equals the whole duration, so only onFinish matters; e.g.
            // secondsToClose 5 gives one 5000 ms countdown.
            new CountDownTimer(secondsToClose*1000, secondsToClose*1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    if (finish)
                        activity.finish();
                }
            }.start();
        }
    }

    /**
     * A cancel code of 0 suppresses onCancel both for the negative button and on timeout, while
     * onConfirm is called on every positive press. stringConfirm or stringCancel of 0 selects the
     * platform default label.
     */
    public void showConfirmDialog(final Activity activity, final int confirm, final int cancel, String message, int stringConfirm, int stringCancel, int seconds) {
        listener = (DialogListener) activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        //Set Title
        builder.setTitle(activity.getString(R.string.app_name));

        //set Message
        builder.setMessage(message);

        //set Negative button
        builder.setNegativeButton((stringCancel == 0)?android.R.string.cancel:stringCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stops the countdown so it cannot later report a cancel for a dialog that was
                // already answered.
                if (timer != null)
                    timer.cancel();
                if (cancel != 0)
                    listener.onCancel(cancel);
            }
        });

        //set Positive button
        builder.setPositiveButton((stringConfirm == 0)?android.R.string.ok:stringConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (timer != null)
                    timer.cancel();
                listener.onConfirm(confirm);
            }
        });

        //create and show Alert Dialog
        final AlertDialog dialog = builder.show();

        if (seconds > 0) {
            // Kept in the field so the button handlers can stop it; e.g. seconds 10 gives one
            // 10000 ms countdown.
            timer = new CountDownTimer(seconds*1000, seconds*1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // onCancel runs before the dialog is dismissed.
                    if (cancel != 0)
                        listener.onCancel(cancel);
                    dialog.dismiss();
                }
            }.start();
        }
    }

    // Opens the recent apps view through the hidden status bar service
    public static void toggleRecentApps(){
        try {
            // Looks up the binder registered as "statusbar" and loads the class named by its
            // interface descriptor. It calls the static asInterface of that class's first nested
            // class to wrap the binder, then invokes toggleRecentApps on the result.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
            Class<?> statusBarClass = Class.forName(retbinder.getInterfaceDescriptor());
            Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, new Object[] { retbinder });

            Method toggle = statusBarClass.getMethod("toggleRecentApps");
            toggle.setAccessible(true);
            toggle.invoke(statusBarObject);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
