// Stands in for PhotoView's PhotoViewAttacher (uk.co.senab.photoview.PhotoViewAttacher): j() is update().
package d.a.a.a;

import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class d_2 extends PhotoViewAttacher {

    public d_2(ImageView imageView) {
        super(imageView);
    }

    public void j() {
        update();
    }
}
