// Stand-in for the image library's image view (its real library needs native code that this host
// lacks): shows the image its controller names, an app drawable at once, any other Uri loaded off
// the main thread.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder.Controller;
import com.wellaren.helper.ErrorLogger;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
	private Controller controller;

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Controller getController() {
		return controller;
	}

	public void setController(final Controller controller) {
		this.controller = controller;
		if ("res".equals(controller.uri.getScheme())) {
			setImageResource(Integer.parseInt(controller.uri.getLastPathSegment()));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(controller.uri.toString()).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					post(new Runnable() {
						@Override
						public void run() {
							if (SimpleDraweeView.this.controller == controller)
								setImageBitmap(bitmap);
						}
					});
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}).start();
	}
}
