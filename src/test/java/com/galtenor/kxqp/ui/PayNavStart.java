package com.galtenor.kxqp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start, not one of the tests: Robolectric plays Android and does the host's part, binding the
 * Play store stand-in with the two subscriptions, then opens PayNavActivity as the launcher would,
 * prints what it shows and saves a picture of it to target/pay_nav.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayNavStart extends PayNavFixture {

    @Test
    public void start() throws Exception {
        store.addProduct(MONTHLY, "subs", "$4.99", 4990000, "USD");
        store.addProduct(YEARLY, "subs", "$29.99", 29990000, "USD");
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();

        System.out.println("annual_price:  " + ((TextView) view(activity, "annual_price")).getText());
        System.out.println("monthly_price: " + ((TextView) view(activity, "monthly_price")).getText());
        System.out.println("checked plan:  "
                + (((RadioButton) view(activity, "pay_nav_rb1")).isChecked() ? "yearly" : "monthly"));
        System.out.println("last toast:    " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/pay_nav.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:       target/pay_nav.png");
    }
}
