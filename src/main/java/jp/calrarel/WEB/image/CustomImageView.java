/*
 * Shows one bitmap, given as a file path or a Bitmap, and lets the user pan it with one finger and
 * pinch-zoom it with two. Loading waits until the view has a width; then drawInitial decodes the
 * file with a sample size based on the view size and fits the image by the smaller of the width
 * and height ratios. onTouch tries the drag handler first and the pointer handler second. Both
 * rebuild mImageMatrix from mSavedImageMatrix, which is refreshed whenever a gesture starts or
 * ends. onDraw clamps the translation on every frame so the image keeps to the view's edges and is
 * centred vertically when it is shorter than the view.
 */
package jp.calrarel.WEB.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomImageView extends ImageView implements View.OnTouchListener{


	private String mFilePath = null;
	private Bitmap mBitmap = null;
	/**
	 * Finger position at the previous drag event, so each move adds only the change since then.
	 */
	private PointF mMovePoint = new PointF();
	private Matrix mImageMatrix = new Matrix();
	/**
	 * The matrix a gesture starts from; moves rebuild mImageMatrix from it instead of adding to
	 * the last frame.
	 */
	private Matrix mSavedImageMatrix = new Matrix();
	/**
	 * Distance between the two fingers when the pinch began, the divisor in getScale.
	 */
	private float mSpan = 0.0f;
	/**
	 * Lower zoom limit for pinches; setMaxScale rejects any maximum below it.
	 */
	private float mInitialScale = MIN_SCALE;
	private float mMaxScale = MAX_SCALE;
	private PointF mMidPoint = new PointF();
	private int mMode = MODE_NONE;

	private static final int MATRIX_VALUES_NUM = 9;
	private static final float MAX_SCALE = 100.0f;
	private static final float SCALE = 1.0f;
	private static final float MIN_SCALE = 0.001f;

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	

	public CustomImageView(Context context) {
		super(context);

		this.init(context);

	}
	public CustomImageView(Context context, AttributeSet attrs){

		super(context,attrs);

		this.init(context);

	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle){

		super(context,attrs,defStyle);

		this.init(context);
	}



	private void init(Context context){


		super.setOnTouchListener(this);

	}
	

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		// Layout can run before the view has a size, and a zero width would make the fit scale
		// zero.
		if(super.getWidth() == 0){
			return;
		}

		this.drawInitial();
	}

	@Override
	protected void onDraw(Canvas canvas) {


		Matrix m = super.getImageMatrix();

		float[] values = new float[MATRIX_VALUES_NUM];
		// In zoom mode the image is drawn once, white is painted over it, and the image is drawn
		// again below after clamping.
		if(this.mMode == MODE_ZOOM){


			super.onDraw(canvas);
			m = super.getImageMatrix();
			canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_OVER);
		}

		m.getValues(values);
		if(this.mBitmap != null){

			// The x scale is also passed for the vertical centring, so this assumes equal x and y
			// scale, which the pinch's uniform postScale keeps.
			this.setCenteringY(this.mBitmap, values[Matrix.MSCALE_X], m);
			this.chkXPosition(this.mBitmap, values[Matrix.MSCALE_X], m);
			this.chkYPosition(this.mBitmap,	values[Matrix.MSCALE_Y], m);

		}
		// m is the view's own matrix, so the clamped values are what ACTION_UP and
		// ACTION_POINTER_UP later copy into mSavedImageMatrix.
		super.setImageMatrix(m);

		super.onDraw(canvas);


	}

	public void setImage(String filePath){

		if(filePath == null){
			return;
		}

		this.mFilePath = filePath;
		// Clearing the bitmap makes drawInitial decode the new path instead of reusing the old
		// image.
		this.mBitmap = null;

		// If the view is not laid out yet, onLayout shows the image later.
		if(super.getWidth() == 0){
			return;
		}

		this.drawInitial();

	}

	public void setImage(Bitmap bitmap){

		if(bitmap == null){
			return;
		}

		this.mBitmap = bitmap;

		if(super.getWidth() == 0){
			return;
		}

		this.drawInitial();

	}

	public void setMaxScale(float setScale){

		// A maximum below the minimum would leave no valid zoom, so it is ignored.
		if(this.mInitialScale > setScale){

			return;
		}
		this.mMaxScale = setScale;

	}

	private void setMode(int mode){

		this.mMode = mode;
	}

	private void drawInitial(){

		if(this.mBitmap == null){
			this.mBitmap = this.getBitmap(this.mFilePath);
		}
		if(this.mBitmap == null){

			return;
		}

		super.setImageBitmap(this.mBitmap);

		float[] values = new float[MATRIX_VALUES_NUM];

		// The values are read before the centring and the scale change, so the check below sees
		// the scale the matrix had on entry.
		this.mImageMatrix.getValues(values);


		this.setCenteringY(this.mBitmap, this.getInitialScale(this.mBitmap), this.mImageMatrix);

		//set X to 0
		this.setValueToImageMatrix(Matrix.MTRANS_X, 0f,this.mImageMatrix);

		//initialize zoom value
		if(values[Matrix.MSCALE_X] == SCALE){
			// The fit scale is applied only while the x scale is exactly 1, so later layouts do
			// not scale an image that is already scaled.
			this.mImageMatrix.postScale(this.getInitialScale(this.mBitmap),this.getInitialScale(this.mBitmap));
			this.mSavedImageMatrix.set(this.mImageMatrix);
		}

		super.setImageMatrix(this.mImageMatrix);
	}

	private float getInitialScale(Bitmap bitmap){

		float magnificationX = 0.0f;
		float magnificationY = 0.0f;
		float scale = 0.0f;
		float viewWidth = super.getWidth();
		float viewHeight = super.getHeight();

		magnificationX = viewWidth / bitmap.getWidth();
		magnificationY = viewHeight / bitmap.getHeight();

		// Example: a 1080x1920 view and a 2160x1440 bitmap give ratios 0.5 and 1.33, so the scale
		// is 0.5 and the whole image fits.
		scale = Math.min(magnificationX,magnificationY);

		return scale;
	}

	private boolean onTouchDragEvent(MotionEvent event, int actionEvent){

		boolean isEventDone = false;

		switch(actionEvent){

		case MotionEvent.ACTION_DOWN:


			this.actionDown(event);
			isEventDone = true;
			// Mode is set after actionDown, so a second finger first passes through here and then
			// reaches the pointer handler.
			this.setMode(MODE_DRAG);
			break;

		case MotionEvent.ACTION_MOVE:

			// Moves in zoom mode fail this check and return false, so onTouch passes them to
			// onTouchPointerEvent.
			if(this.mMode == MODE_DRAG){

				this.actionMove(event);
				this.mMovePoint.set(event.getX(), event.getY());
				isEventDone = true;
			}

			break;

		case MotionEvent.ACTION_UP:

			this.setMode(MODE_NONE);
			// Storing the displayed matrix makes the next gesture start where this one left the
			// image.
			this.mSavedImageMatrix.set(super.getImageMatrix());
			isEventDone = true;
			break;

		}

		return isEventDone;
	}

	private boolean onTouchPointerEvent(MotionEvent event, int actionEvent){

		boolean isEventDone = false;

		switch(actionEvent){

		case MotionEvent.ACTION_POINTER_DOWN:

			// If the fingers are too close, the mode stays as it was, so a drag keeps going.
			if(this.actionPointerDown(event)){
				this.setMode(MODE_ZOOM);
			}
			isEventDone = true;

			break;

		case MotionEvent.ACTION_POINTER_UP:

			// After one finger lifts, the mode is NONE, so the remaining finger moves nothing
			// until a new ACTION_DOWN.
			this.setMode(MODE_NONE);
			this.mSavedImageMatrix.set(super.getImageMatrix());
			isEventDone = true;
			break;

		case MotionEvent.ACTION_MOVE:

			if(this.mMode == MODE_ZOOM){

				isEventDone = this.actionPointerMove(event);
			}
			break;
		}

		return isEventDone;
	}

	private void setValueToImageMatrix(int index, float value, Matrix matrix){

		float [] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);

		values[index] = value;
		matrix.setValues(values);

	}
	private void setCenteringY(Bitmap bitmap, float scale, Matrix matrix){

		float viewHeight = super.getHeight();
		float bitmapHeight = bitmap.getHeight() * scale;
		float distance = 0.0f;

		float values[]  = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);

		// A distance that is zero or negative means the image fills the height, so its y position
		// is left alone.
		distance = viewHeight - bitmapHeight;

		if(distance > 0){

			//set value on Y
			this.setValueToImageMatrix(Matrix.MTRANS_Y, distance / 2.0f, matrix);
		}
	}

	private void chkXPosition(Bitmap bitmap, float scale, Matrix matrix){

		float viewWidth = super.getWidth();
		float bitmapWidth = bitmap.getWidth() *	 scale;
		float distancel =  0.0f;
		float distanceR = 0.0f;
		float distanceRRestore = 0.0f;
		float values[]  = new float[MATRIX_VALUES_NUM];

		matrix.getValues(values);

		distancel = values[Matrix.MTRANS_X];

		// If the image is narrower than the view, or a gap shows at the left, it is pinned to the
		// left edge.
		if(distancel > 0 || bitmapWidth < viewWidth){

			this.setValueToImageMatrix(Matrix.MTRANS_X, 0.0f, matrix);
		}
		else{

			distanceR = distancel + bitmapWidth;

			if(distanceR < viewWidth){


				// Example: view width 1000, image width 1500 and x offset -700 put the right edge
				// at 800, so the offset moves by 200 to -500.
				distanceRRestore = viewWidth - distanceR;

				this.setValueToImageMatrix(Matrix.MTRANS_X,
										values[Matrix.MTRANS_X]+distanceRRestore,
										matrix);
			}
		}
	}
	private void chkYPosition(Bitmap bitmap, float scale, Matrix matrix){

		float viewHeight = super.getHeight();
		float bitmapHeight = bitmap.getHeight() * scale;
		float distancel = 0.0f;
		float distanceR = 0.0f;
		float distanceRRestore = 0.0f;
		float values[] = new float[MATRIX_VALUES_NUM];

		matrix.getValues(values);
		distancel = values[Matrix.MTRANS_Y];

		//If fit  screen, no operation.
		if( viewHeight > bitmapHeight ){
			return;
		}

		if(distancel > 0){

			this.setValueToImageMatrix(Matrix.MTRANS_Y, 0.0f, matrix);
		}
		else{

			distanceR = distancel + bitmapHeight;

			//if bottom side needs adjusting.
			if(distanceR < viewHeight){


				distanceRRestore = viewHeight - distanceR;

				this.setValueToImageMatrix(Matrix.MTRANS_Y,
										values[Matrix.MTRANS_Y]+distanceRRestore,
										matrix);
			}
		}
	}

	private Bitmap getBitmap(String path){
		// The image always comes from mFilePath, and there is none until setImage(String) has been
		// called.
		if (this.mFilePath == null) return null;
		return this.loadBitmap(this.mFilePath);
	
	}

	/**
	 * Get bitmap from file and fit view.
	 * @param path Image Path
	 * @return Bitmap
	 */
	private Bitmap loadBitmap(String path){

		int viewWidth = super.getWidth();
		int viewHeight = super.getHeight();

		BitmapFactory.Options option = new BitmapFactory.Options();
		return(this.loadImage(path,option,viewWidth,viewHeight));

	}

	/**
	 * Load bitmap with proper size to avoid OutOfMemoryException
	 * @param path Image Path
	 * @param option to set option
	 * @param viewWidth width of View
	 * @param viewHeight height of View
	 * @return Bitmap
	 */
	private Bitmap loadImage(String path, BitmapFactory.Options option, int viewWidth, int viewHeight){

		// With inJustDecodeBounds on, decodeFile returns no pixels and only fills outWidth and
		// outHeight.
		this.decode(option, path, true);

		int bmpWidth = option.outWidth;
		int bmpHeight = option.outHeight;

		// Images that fit inside the view are decoded at full size.
		if(this.chkSize(bmpWidth, bmpHeight, viewWidth, viewHeight) ){

			option.inSampleSize = this.getBmpImageScale(bmpWidth, bmpHeight, viewWidth, viewHeight);
		}

		// The same options object goes in with inJustDecodeBounds off and inSampleSize set, so
		// this decode returns the real bitmap.
		return(this.decode(option, path, false));
	}

	/**
	 * decode file with option
	 * @param option BitmapFactory.Options
	 * @param path Image Path
	 * @param isjustBounds normal or size info only
	 * @return Bitmap, or null when only size info is decoded
	 */
	private Bitmap decode(BitmapFactory.Options option, String path, boolean isjustBounds){

		option.inJustDecodeBounds = isjustBounds;
		return BitmapFactory.decodeFile(path, option);

	}

	/**
	 * return scale
	 * @param bmpWidth Bitmap width
	 * @param bmpHeight Bitmap height
	 * @param viewWidth width of View
	 * @param viewHeight height of View
	 * @return scale
	 */
	private int getBmpImageScale(float bmpWidth, float bmpHeight, float viewWidth, float viewHeight){

		int widthScale = 0;
		int heightScale = 0;

		// Truncating after adding 1 rounds up and adds one even at exact multiples. Example: a
		// 4000x3000 bitmap in a 1080x1920 view gives 4 and 2, so the sample size is 4.
		widthScale = (int)(bmpWidth / viewWidth + 1.0f);

		heightScale = (int)(bmpHeight / viewHeight + 1.0f);


		return Math.max(widthScale, heightScale);
	}

	private void actionDown(MotionEvent event){

		this.mMovePoint.set(event.getX(), event.getY());
		// Dragging restarts from the saved matrix, which drops any frame that was not saved.
		this.mImageMatrix.set(this.mSavedImageMatrix);

	}

	private void actionMove(MotionEvent event){

		float diffX = 0.0f;
		float diffY = 0.0f;

		PointF currentPoint = new PointF(event.getX(), event.getY());

		diffX = currentPoint.x - this.mMovePoint.x;
		diffY = currentPoint.y - this.mMovePoint.y;



		// The shift adds to mImageMatrix, and onTouchDragEvent then moves mMovePoint to this event
		// so the next difference is counted from here.
		this.mImageMatrix.postTranslate(diffX, diffY);

		super.setImageMatrix(this.mImageMatrix);

	}
	private boolean actionPointerDown(MotionEvent event){

		float span = 0.0f;
		float x = 0.0f;
		float y = 0.0f;

		span = this.getSpan(event);

		// A very small span would make getScale divide by nearly zero, so pinches that start under
		// 10 pixels apart are refused.
		if(
			span < 10.0f
		){
			return false;
		}

		this.mSpan = span;
		x = event.getX(0) + event.getX(1);
		y = event.getY(0) + event.getY(1);

		this.mMidPoint.set(x / 2.0f, y / 2.0f);

		// Saving the matrix here makes each pinch move scale relative to the image at pinch start.
		this.mSavedImageMatrix.set(super.getImageMatrix());

		return true;
	}

	private boolean actionPointerMove(MotionEvent event){

		// Each move starts again from the saved matrix, so the ratio is applied once and not added
		// up. Example: a saved scale of 0.5 and the span going from 200 to 400 give 0.5 × 2 = 1.0.
		this.mImageMatrix.set(mSavedImageMatrix);

		float scale = this.getMatrixScale(this.mImageMatrix) * this.getScale(event);

		// A frame whose scale falls outside the limits is dropped, and the image keeps its last
		// valid zoom.
		if(scale < this.mInitialScale){

			return false;
		}
		if(scale > this.mMaxScale){

			return false;
		}
		this.mImageMatrix.postScale(this.getScale(event), this.getScale(event),
				this.mMidPoint.x, this.mMidPoint.y);

		super.setImageMatrix(this.mImageMatrix);
		return true;

	}

	private float getScale(MotionEvent event){

		float span = this.getSpan(event);

		float scale = 0.0f;

		scale = span / this.mSpan;

		return scale;
	}

	private float getMatrixScale(Matrix matrix){

		float[] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);

		float scale = values[Matrix.MSCALE_X];

		// A zero scale would make the product in actionPointerMove zero, so 1 is used in its
		// place.
		if(scale == 0){

			scale = 1.0f;
		}

		return scale;
	}

	private float getSpan(MotionEvent event){

		// Only the first two pointers are used; any further fingers are ignored.
		float xSpan = event.getX(0) - event.getX(1);

		float ySpan = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(xSpan*xSpan + ySpan*ySpan);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		// Masking removes the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// for any finger.
		int actionEvent = action & MotionEvent.ACTION_MASK;

		boolean isEventDone = false;

		isEventDone = this.onTouchDragEvent(event, actionEvent);

		if(
				!isEventDone
			){
			isEventDone = this.onTouchPointerEvent(event, actionEvent);
		}
		return isEventDone;
	}

	private boolean chkSize(int bmpWidth, int bmpHeight, int viewWidth, int viewHeight){

		// True when either side is larger than the view, which is when a sample size is computed.
		if(
				bmpWidth > viewWidth
				||
				bmpHeight > viewHeight){

			return true;
		}
		return false;
	}
	
}
