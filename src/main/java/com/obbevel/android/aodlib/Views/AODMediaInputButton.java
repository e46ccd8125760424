/*
 * A click checks that the context is an AODActivity, then showMediaChoices builds a bottom sheet
 * whose item ids are request codes named in AODModelService. Picking an item stores this button's
 * tag and the thumbnail key on the activity and starts the camera or the picker. setAODData
 * supplies the model under "model", and setAODStyle supplies the media type and the thumbnail key.
 * Until a model has been given, updateModel does nothing.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.cocosw.bottomsheet.BottomSheet;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

import java.util.HashMap;

/**
 * Button that adds a photo or a video to a form. On click it offers to take a new one or to pick
 * an existing one, for the media types its style names ("mediaTypes", both by default). The
 * activity receives the result (onActivityResult, request codes 2 to 5), shows it in the view
 * named by the style's "mediaThumbnailViewKey" and hands its address back through updateModel,
 * which stores it as this button's "value", the value a form submit sends for its field.
 */
public class AODMediaInputButton extends AODButtonView
{

    /**
     * VIDEO_PHOTO offers all four choices, VIDEO only the two video ones, and PHOTO only the two
     * photo ones.
     */
    public enum MediaInputType
    {
        VIDEO_PHOTO, VIDEO, PHOTO
    }

    private MediaInputType mMediaInputType = MediaInputType.VIDEO_PHOTO;
    private String mThumbnailViewKey;
    private AODModel mModel;

    public AODMediaInputButton(Context context, KiwiViewIdResolver viewIdResolver)
    {
        super(context, viewIdResolver);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Outside an AODActivity a click does nothing, because only that activity receives
                // the results.
                if (getContext() instanceof AODActivity)
                {
                    showMediaChoices((AODActivity) getContext());
                }
            }
        });
    }

    @Override
    public void setAODData(HashMap<String, Object> data)
    {
        super.setAODData(data);
        // Data without a "model" key keeps the model set earlier. A value that is not an AODModel
        // makes the cast throw ClassCastException.
        if (data.containsKey("model"))
        {
            mModel = (AODModel) data.get("model");
        }
    }

    @Override
    public void setAODStyle(AODStyle style)
    {
        super.setAODStyle(style);
        // A style that names no media type or thumbnail key leaves the current one in place, so a
        // later style overrides only what it sets.
        if (style.getMediaInputType() != null)
        {
            mMediaInputType = style.getMediaInputType();
        }
        if (style.getMediaThumbnailViewKey() != null)
        {
            mThumbnailViewKey = style.getMediaThumbnailViewKey();
        }
    }

    /**
     * Saves the photo in the device's picture library.
     *
     * @return the content address of the saved photo, or null when it could not be saved
     */
    public static String savePhotoToDisk(Context context, Bitmap photo)
    {
        // The title is "AOD_" followed by the current time in milliseconds, and no description is
        // given.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), photo,
                "AOD_" + System.currentTimeMillis(), null);
    }

    /**
     * Stores the address of the chosen photo or video as this button's value in its model.
     */
    public void updateModel(String mediaAddress)
    {
        if (mModel != null)
        {
            // The button's tag is its key in the model, so a button without a tag throws here.
            mModel.modifyModelData(getTag().toString(), "value", mediaAddress);
        }
    }

    private void showMediaChoices(final AODActivity activity)
    {
        AODModelService modelService = AODModelService.getInstance(activity);
        // The codes are looked up by name each time the sheet opens; the results match only if the
        // activity uses the same names.
        final int newPhoto = modelService.getActivityForResultRequestCode("mediaInputButtonNewPhotoResult");
        final int newVideo = modelService.getActivityForResultRequestCode("mediaInputButtonNewVideoResult");
        final int existingPhoto = modelService.getActivityForResultRequestCode("mediaInputButtonExistingPhotoResult");

        // Each choice's id is the request code its result comes back with.
        BottomSheet.Builder builder = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title("Add media");
        if (mMediaInputType != MediaInputType.VIDEO)
        {
            builder.sheet(newPhoto, "Take a photo");
            builder.sheet(existingPhoto, "Choose a photo");
        }
        if (mMediaInputType != MediaInputType.PHOTO)
        {
            builder.sheet(newVideo, "Record a video");
            // The existing-video code is not kept in a variable, because the listener reaches it
            // as the final else.
            builder.sheet(modelService.getActivityForResultRequestCode("mediaInputButtonExistingVideoResult"), "Choose a video");
        }
        builder.listener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int requestCode)
            {
                Intent intent;
                // Any id other than the three codes above is handled as choosing a video.
                if (requestCode == newPhoto)
                {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                }
                else if (requestCode == newVideo)
                {
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                }
                else if (requestCode == existingPhoto)
                {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
                // The activity finds this button and the thumbnail view by these keys when the
                // result comes back.
                activity.setMediaInputButtonViewKey(getTag().toString());
                activity.setMediaInputButtonThumbnailViewKey(mThumbnailViewKey);
                // The sheet item's id is passed as the request code, so onActivityResult can tell
                // which of the four actions answered.
                activity.startActivityForResult(intent, requestCode);
            }
        });
        builder.show();
    }
}
