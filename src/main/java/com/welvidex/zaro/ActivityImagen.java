/*
 * Decodes the image file named by the launching intent's extra into a bitmap and shows it in the
 * imagen ImageView.
 */
package com.welvidex.zaro;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the image file whose path comes in extra "Imagen".
 */
public class ActivityImagen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagen);
        ((ImageView) findViewById(R.id.imagen)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("Imagen")));
    }
}
