/*
 * Shows a full-screen, swipeable pager of images passed in through the launching intent. It opens
 * at a given position and closes without a transition animation.
 */
package com.sylerel.gamma.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.view.adapter.ImagePagerAdapter;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity {
    private ViewPager imagePager;
    /**
     * Keys are prefixed with this class's name. Callers put a parcelable ArrayList of image
     * entries under the first key and an int start index under the second.
     */
    public static final String imageFileListExtra = ImagePreviewActivity.class.getName() + ".image_file_list";
    public static final String imagePositionExtra = ImagePreviewActivity.class.getName() + ".image_position";

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations turns off the exit transition each time the activity
        // closes.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ArrayList imageFileUris;
        int position;
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_img_prieview);
        this.imagePager = (ViewPager) findViewById(R.id.img_pager);
        Intent intent = getIntent();
        imageFileUris = intent.getParcelableArrayListExtra(imageFileListExtra);
        // A missing position extra opens the first page.
        position = intent.getIntExtra(imagePositionExtra, 0);
        this.imagePager.setAdapter(new ImagePagerAdapter(this, imageFileUris));
        // Called after setAdapter, so the pager already holds the pages the index refers to.
        this.imagePager.setCurrentItem(position);
    }

}
