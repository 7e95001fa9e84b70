package com.daltavel.citytaxisoftware.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daltavel.citytaxisoftware.R;

import java.io.ByteArrayOutputStream;

/**
 * The corporate customer's signature pad. Save returns result code 1 with the PNG bytes in the
 * extra "byteArray"; cancel and back return RESULT_CANCELED.
 */
public class CaptureSignature extends AppCompatActivity {

    SignatureView mSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_signature);
        mSignature = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signaturePad)).addView(mSignature,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSignature.isEmpty()) {
                    Toast.makeText(CaptureSignature.this, "Please sign first.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("byteArray", mSignature.toBytes(Bitmap.CompressFormat.PNG));
                setResult(1, intent);
                finish();
            }
        });
        ((Button) findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignature.clear();
            }
        });
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** A white pad that draws the strokes of the finger; also used by SignatureFragment. */
    public static class SignatureView extends View {
        private final Paint paint = new Paint();
        private final Path path = new Path();
        private boolean empty = true;

        public SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    empty = false;
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        /** The signature on white, at most 500 px wide so it stays small in an intent. */
        public byte[] toBytes(Bitmap.CompressFormat format) {
            int w = Math.max(getWidth(), 1);
            int h = Math.max(getHeight(), 1);
            float scale = Math.min(1f, 500f / w);
            Bitmap bitmap = Bitmap.createBitmap(Math.max((int) (w * scale), 1), Math.max((int) (h * scale), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(format, 90, out);
            return out.toByteArray();
        }
    }
}
