/*
 * Modal progress dialog with a spinning image and a message line. Back presses and outside touches
 * cannot cancel it, so only close dismisses it.
 */
package com.draronex.xsettings.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronex.xsettings.R;

public class LoadingDialog {
    Context context =null;
    View view = null;
    AlertDialog dialog = null;
    ImageView imageView = null;
    TextView lab_context = null;
    Animation rotateAnimation;

    public LoadingDialog(Context context){
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_loading_dialog,null);
        imageView = view.findViewById(R.id.img_loding);
        lab_context = view.findViewById(R.id.lab_context);

        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        rotateAnimation = AnimationUtils.loadAnimation(context,R.anim.rotate_anim);

        // The linear interpolator gives the rotation a constant speed.
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        imageView.startAnimation(rotateAnimation);
    }

    public void setContent(int rid){
        lab_context.setText(rid);
    }
    public void setContent(String str){
        lab_context.setText(str);
    }

    public void show(){
        if(dialog != null && !dialog.isShowing()) {
            dialog.show();
            // The animation is restarted on each show, so the image spins every time the dialog
            // appears.
            imageView.startAnimation(rotateAnimation);
        }
    }

    public void close(){
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reports false when no dialog exists, rather than throwing.
     */
    public boolean isShowing(){
        if(dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

}
