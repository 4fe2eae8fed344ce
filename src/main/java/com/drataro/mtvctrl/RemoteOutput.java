/*
 * Shows one swipeable remote-control page per stored unit, up to five at a time in a ViewFlipper,
 * and sends a key code through the communication service when a button is clicked. Each page is a
 * 620-unit-wide frame image scaled by a per-unit ratio and centred by a horizontal offset, and its
 * 44 buttons are placed from parallel position tables using the same ratio and offset. One touch
 * handler on the visible page's scroll view runs a small state machine: vertical drags scroll,
 * horizontal drags slide the neighbouring pages and change page when the move passes a third of
 * the screen, and a two-finger pinch rescales the page. Per-unit name, skin, ratio, scroll
 * position and locks are read from and written back to the application object, and SetRemotePara
 * must run after each page change so the cached view fields and button wrappers point at the
 * visible page. Broadcast receivers handle errors, renames, shakes, list updates and newly added
 * units.
 */
package com.drataro.mtvctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

/**
 * Implements View.OnTouchListener itself so the visible page's ZoomScrollView can send its touch
 * events to onTouch below.
 */
public class RemoteOutput extends Activity implements View.OnTouchListener {
	
	/**
	 * Largest number of pages built into the flipper; it also sets the size of the window of units
	 * chosen around the selected one in onCreate.
	 */
	private static final int LIMIT_REMOTE = 5;
	/**
	 * Number of frame skins; SkinColor is kept below this, and FrameBmp holds one decoded bitmap
	 * per skin.
	 */
	private static final int SkinCount = 2;
	
	private Context RemoteOutputContext = this;

	mtvctrlapp AppData;
	/**
	 * Set in onStop and cleared at the end of onResume, so onResume can tell that it follows a
	 * stop and must recheck the current unit.
	 */
	private boolean OnStop = false;
	private byte SkinColor = 0;
	private boolean ShakeLock = false;
	private boolean ScaleLock = false;
	/**
	 * Static scratch value holding the finger's horizontal offset from the start point while a
	 * fling is dragged.
	 */
	private static int pos;
	/**
	 * One wrapper per button number; SetRemotePara rebinds them to the displayed page's buttons,
	 * so only the visible page's buttons carry ButtonPress.
	 */
	private RemoteButtonView[] ButtonArray = new RemoteButtonView[mButton];

	/**
	 * mUnit is the total number of units (at least 1), mPos the selected unit, and UnitStart the
	 * unit shown by flipper child 0, so child i shows unit UnitStart + i.
	 */
	int mUnit = 0;
	int mPos = 0;
	int UnitStart = 0;
	private ViewFlipper RemoteFlipper;
	int FlipperSize = 0;// 1~5

	private String UnitStr;
	private TextView TitleText;

	private LinearLayout Wallpaper;
	private ImageView RemoteFrame;
	private ImageView ledlight;
	private LinearLayout Pagedot;
	private ZoomScrollView ZoomView;

	private commservice CommunicationService;

	/**
	 * Width and Bot are the dragged page's width and bottom, captured when a fling starts; pages
	 * are laid out between Top and Bot while the finger moves.
	 */
	private static int Width;
	private static int Top;
	private static int Bot;
	/**
	 * Background of the pressed button, saved on press and put back on release by ButtonPress.
	 */
	private static Drawable TmpDrawable;

	/**
	 * Scroll position and scale ratio of the selected unit; SetNewDevice reloads both after each
	 * page change.
	 */
	private int Scrnpos;
	private float ScrnRatio;

	private int ScrnWidth;
	/**
	 * Ratio that fits the 620-wide frame to the screen width, e.g. 720 / 620 ≈ 1.16; it is the
	 * default when a unit has no stored ratio and the upper limit for zooming.
	 */
	private static float RatioMax;
	private static final int mButton = 44;
	private ServiceConnection serviceconnection = new ServiceConnection() {

		// If no unit is known and demo mode is off, the activity closes and opens mtvctrl in its
		// place.
		public void onServiceConnected(ComponentName className, IBinder service) {
			CommunicationService = ((commservice.CommserviceBinder) service)
					.getService();
			if (!AppData.UnitExist() && !AppData.isDemoMode()) {
				finish();
				Intent intent = new Intent(RemoteOutput.this, mtvctrl.class);
				startActivity(intent);
			} else {
				System.gc();
			}
		}

		// Dropping the reference lets onRestart see null and finish with result code 1.
		public void onServiceDisconnected(ComponentName className) {
			CharSequence text = "Service Lost";
			Toast toast = Toast.makeText(getApplicationContext(), text,
					Toast.LENGTH_LONG);
			toast.show();

			CommunicationService = null;
		}
	};

	/**
	 * On press it swaps in a slightly darkened copy of the button's cover image and starts the
	 * shared gesture tracking; on release, outside or cancel it restores the saved background. It
	 * returns false so the button's own handling still runs.
	 */
	private View.OnTouchListener ButtonPress = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				TmpDrawable = v.getBackground();
				int Buttonpos = 0;
				// Linear search for the pressed view among the wrappers; Buttonpos ends equal to
				// mButton when the view is not one of them, and then nothing is changed.
				for (Buttonpos = 0; Buttonpos < mButton; Buttonpos++) {
					if (ButtonArray[Buttonpos].ButtonView == v)
						break;
				}

				if (Buttonpos != mButton) {
					BitmapFactory.Options ButtonOption = new BitmapFactory.Options();
					Bitmap ButtonBmp = BitmapFactory.decodeResource(
							getResources(), resid_cover[Buttonpos],
							ButtonOption);
					Drawable ButtonDrawable = new BitmapDrawable(
							getResources(), ButtonBmp);
					// 0x10000000 is black with a small alpha, drawn SRC_ATOP so only the image's
					// opaque pixels darken a little.
					ButtonDrawable.setColorFilter(0x10000000,
							PorterDuff.Mode.SRC_ATOP);
					v.setBackgroundDrawable(ButtonDrawable);
					// Starting the gesture here too lets a drag, fling or pinch that begins on a
					// button behave like one that begins on the empty page.
					TouchDownShareFunc(event);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundDrawable(TmpDrawable);// restore
				break;

			default:
				break;
			}
			return false;
		}

	};

	private Handler ledsendhandler = new Handler();

	/**
	 * Hides the LED 300 ms after onClickHandler shows it; removing the callback drops any other
	 * pending copy, so after quick repeated clicks the LED goes off 300 ms after the first one.
	 */
	private Runnable OffLedRunnable = new Runnable() {
		@Override
		public void run() {
			ledlight.setVisibility(View.INVISIBLE);
			ledsendhandler.removeCallbacks(OffLedRunnable);
		}
	};

	/**
	 * Reused by SetRatio for every frame it scales.
	 */
	Matrix Imgmatrix = new Matrix();
	Bitmap FrameBmp[] = new Bitmap[SkinCount];

	/**
	 * Guards InitWallpaper so the frame bitmaps are decoded only once for this activity instance.
	 */
	boolean inited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.remote);
		AppData = (mtvctrlapp) getApplicationContext();
		ScrnWidth = getWindowManager().getDefaultDisplay().getWidth();
		// ScrnWidth is read once here, and every later offset and ratio is derived from it, which
		// is why the orientation is fixed just above.
		RatioMax = (float) ScrnWidth / 620;

		// The frame bitmaps must exist before InsertView runs, because it hands FrameBmp entries
		// to each page.
		InitWallpaper();

		RemoteFlipper = (ViewFlipper) findViewById(R.id.IDDeviceFlipper);

		// register Receiver

		IntentFilter filter = new IntentFilter(
				getString(R.string.R_REMOTE_ERROR));
		// These three receivers stay registered until onDestroy; the unit and list receivers are
		// registered separately in onResume.
		registerReceiver(receiverErrRemote, filter);

		IntentFilter filter2 = new IntentFilter(
				getString(R.string.R_RENAME_ERROR));
		registerReceiver(receiverErrRename, filter2);

		IntentFilter filter5 = new IntentFilter(commservice.SHAKEDETECT);
		registerReceiver(mShakeReceiver, filter5);

		Intent CommunServiceintent = new Intent(getApplicationContext(),
				commservice.class);
		bindService(CommunServiceintent, serviceconnection, BIND_AUTO_CREATE);

		UnitStr = AppData.getUnitName();
		SkinColor = AppData.getSkin();
		// A stored skin out of range falls back to skin 0.
		if (SkinColor >= SkinCount)
			SkinColor = 0;
		ShakeLock = AppData.getShakeLock();
		ScaleLock = AppData.getScaleLock();
		ScrnRatio = AppData.getRatio();
		// A stored ratio of 0 means none was saved, so the page starts fitted to the screen width.
		if (ScrnRatio == 0)
			ScrnRatio = RatioMax;
		Scrnpos = AppData.getScrollpos();

		mUnit = AppData.getTotal();
		// At least one page is built even when no units are stored.
		if (mUnit == 0) {
			mUnit = 1;
		}
		mPos = AppData.getUnit();
		System.gc();

		// Chooses the window of up to five units: with mUnit 10, mPos 3 gives UnitStart 0 (units
		// 0–4); mPos 5 gives 3 (units 3–7, selected in the middle); mPos 8 is past 10 − 5, so
		// UnitStart = 8 − 5 + 1 = 4 (units 4–8, selected last).
		if (mPos < LIMIT_REMOTE) {
			UnitStart = 0;
		} else {
			if (mPos > mUnit - LIMIT_REMOTE) {
				UnitStart = Math.max(0, mPos - LIMIT_REMOTE + 1);
			} else {
				UnitStart = mPos - 2;
			}
		}
		FlipperSize = Math.min(LIMIT_REMOTE, mUnit);

		for (int i = 0; i < FlipperSize; i++) {
			InsertView(UnitStart + i);
		}

		RemoteFlipper.clearAnimation();
		// The selected unit's page becomes the visible child, at index mPos − UnitStart.
		RemoteFlipper.setDisplayedChild(mPos - UnitStart);

		View CurView = RemoteFlipper.getCurrentView();
		// Wrappers are created once against the visible page; later page changes only rebind them.
		for (int i = 0; i < mButton; i++) {
			ButtonArray[i] = new RemoteButtonView(i, CurView);
		}
		SetRemotePara(CurView);

		Pagedot = (LinearLayout) findViewById(R.id.IDUnitcountDisplay);
		// Page dots appear only for two or more pages, with the selected unit's dot lit.
		if (FlipperSize > 1) {
			for (int i = 0; i < FlipperSize; i++) {
				ImageView Dotpage = new ImageView(RemoteOutputContext);
				if (mPos == UnitStart + i) {
					Dotpage.setImageResource(R.drawable.ic_text_dot);
				} else {
					Dotpage.setImageResource(R.drawable.ic_text_dot_dark);
				}
				Pagedot.addView(Dotpage, i);
			}
		}
	}

	/**
	 * Start of every gesture: records the raw start point, enters DOWN and passes the down event
	 * to the scroll view.
	 */
	private void TouchDownShareFunc(MotionEvent evt) {
		startpt.set(evt.getRawX(), evt.getRawY());
		Runmode = DOWN;
		ZoomView.PassTouchDOWN();
	}

	/**
	 * States of the touch state machine in onTouch: DOWN waits for the first move over 20 pixels,
	 * DRAG scrolls vertically, FLING slides pages sideways, ZOOM pinches the scale, and NONE is
	 * idle.
	 */
	private static final int NONE = 0;
	private static final int DOWN = 1;
	private static final int DRAG = 2;
	private static final int FLING = 3;
	private static final int ZOOM = 4;

	private PointF startpt = new PointF();
	private PointF midpt = new PointF();
	/**
	 * InitialDist is the finger spacing when a pinch starts; AbsDist is the unscaled frame y under
	 * the pinch midpoint.
	 */
	private float InitialDist = 0;
	private float AbsDist = 0;

	private int Runmode = 0;
	/**
	 * Scale shown during a pinch, kept within limits and committed as ScrnRatio on release.
	 */
	private float OldScale = 1f;
	private float x = 0;
	private float y = 0;

	private ShakeReceiver mShakeReceiver = new ShakeReceiver();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ZoomScrollView PageScroll = (ZoomScrollView) v;
		PageScroll.TrackMovement(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			TouchDownShareFunc(event);
			break;
		case MotionEvent.ACTION_MOVE:
			switch (Runmode) {
			case DOWN:
				// The vertical test comes first, so a diagonal move over 20 pixels both ways
				// becomes a drag; demo mode or a single unit also forces a drag, so no fling can
				// start there.
				if ((Math.abs(event.getRawY() - startpt.y) > 20)
						|| AppData.isDemoMode() || mUnit <= 1) {
					Runmode = DRAG;
					break;
				}
				if ((Math.abs(event.getRawX() - startpt.x) > 20)
						&& !AppData.isDemoMode() && mUnit > 1) {
					Runmode = FLING;
					CurView = RemoteFlipper.getCurrentView();

					// Neighbours wrap around the flipper: after the last child comes child 0, and
					// before child 0 comes the last child, matching how showNext and showPrevious
					// step.
					NextChild = RemoteFlipper.getChildAt(RemoteFlipper.getDisplayedChild() + 1);
					if(NextChild == null){NextChild = RemoteFlipper.getChildAt(0);}
					
					if(RemoteFlipper.getDisplayedChild() > 0){
						PrevChild = RemoteFlipper.getChildAt(RemoteFlipper.getDisplayedChild() - 1);
					}else{
						PrevChild = RemoteFlipper.getChildAt(RemoteFlipper.getChildCount() - 1);
					}
					
					Bot = CurView.getBottom();
					Width = CurView.getWidth();
					// Leftover animations and disappearing children are cleared so they don't draw
					// over the manual layout, and both neighbours start hidden until the drag
					// direction is known.
					RemoteFlipper.clearAnimation();
					RemoteFlipper.clearDisappearingChildren();
					PrevChild.setVisibility(View.INVISIBLE);// hide
					NextChild.setVisibility(View.INVISIBLE);
				}
				break;

			case DRAG:
				
				// Passes the distance moved since the last event, then moves the start point, so
				// each move sends only its own delta: a finger moving up 30 pixels passes +30.
				PageScroll.PassTouchMOVE((int) (startpt.y - event.getRawY()));
				
				startpt.set(event.getRawX(), event.getRawY());
				break;

			case FLING:
				// The page follows the finger; dragging left (pos < 0) puts the next page just off
				// the right edge at ScrnWidth + pos, dragging right puts the previous page at pos
				// − ScrnWidth, and only the neighbour on the uncovered side is shown. With
				// ScrnWidth 720 and pos −200 the next page's left edge is at 520.
				pos = (int) (event.getRawX() - startpt.x);
				CurView.layout(pos, Top, (Width + pos), Bot);
				if (pos < 0) {
					if (NextChild.getVisibility() == View.GONE)
						NextChild.setVisibility(View.INVISIBLE);
					NextChild.layout(ScrnWidth + pos, Top, ScrnWidth + pos
							+ Width, Bot);
					if (NextChild.getVisibility() != View.VISIBLE) {
						PrevChild.setVisibility(View.INVISIBLE);// hide
						NextChild.setVisibility(View.VISIBLE);
					}
				} else {
					if (PrevChild.getVisibility() == View.GONE)
						PrevChild.setVisibility(View.INVISIBLE);
					PrevChild.layout(pos - ScrnWidth, Top, pos - ScrnWidth
							+ Width, Bot);
					if (PrevChild.getVisibility() != View.VISIBLE) {
						NextChild.setVisibility(View.INVISIBLE);// hide
						PrevChild.setVisibility(View.VISIBLE);
					}
				}
				break;

			case ZOOM:
				// Scale follows the ratio of current to starting finger spacing: from ratio 1.0 at
				// spacing 200, fingers 300 apart give 1.5. While pinching it stays between half
				// the ratio that fits the 2604-unit frame height into the scroll view and 1.5 ×
				// RatioMax, and only the frame is rescaled.
				OldScale = ScrnRatio * (spacing(event) / InitialDist);
				if (RatioMax * 1.5f < OldScale)
					OldScale = RatioMax * 1.5f;
				if ((((float) PageScroll.getHeight() / 2604) * 0.5f) > OldScale)
					OldScale = ((float) PageScroll.getHeight() / 2604) * 0.5f;
				SetRemoteRatio(OldScale,false);
				
				// Keeps the frame point under the pinch midpoint in place: AbsDist × scale is
				// where that point now lies, and subtracting the midpoint's on-screen y gives the
				// scroll.
				midPoint(midpt, event);
				PageScroll.scrollTo(0, (int) (AbsDist * OldScale - midpt.y));
				break;

			default:

				break;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			

			// On release the scale is pulled into a tighter range, no more than RatioMax and no
			// less than the ratio fitting the whole frame height into the scroll view; a scroll
			// view 1200 high gives 1200 / 2604 ≈ 0.46.
			if (Runmode == ZOOM) {
				Runmode = NONE;
				if (OldScale > RatioMax)
					OldScale = RatioMax;
				else if (OldScale < ((float) PageScroll.getHeight() / 2604))
					OldScale = (float) PageScroll.getHeight() / 2604;

				ScrnRatio = OldScale;
				// Passing true moves and resizes every button for the final ratio, which is then
				// stored for the selected unit.
				SetRemoteRatio(ScrnRatio,true);
				AppData.setRatio(ScrnRatio);
				PageScroll.invalidate();
				// The view is measured again after the frame's height changes, then scrolled so
				// the pinch point stays under the fingers.
				PageScroll.measure(View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST);

				PageScroll.clampscrollTo(0,
						(int) (AbsDist * ScrnRatio - midpt.y));
				PageScroll.invalidate();
			}

			if (Runmode == FLING) {
				float currentX = event.getRawX();
				// Moves shorter than a third of the screen width snap back: the page returns to x
				// 0 and animates in from where it was left, while the uncovered neighbour slides
				// out.
				if ((Math.abs(currentX - startpt.x)) < (ScrnWidth / 3)) {// return to
																	// previous
																	// view
					View currentView = RemoteFlipper.getCurrentView();
					int animpos = currentView.getLeft();
					currentView.layout(0, currentView.getTop(),
							currentView.getWidth(), currentView.getTop()
									+ currentView.getHeight());
					currentView.startAnimation(inAnimation(animpos));
					if (startpt.x > currentX) {
						NextChild.startAnimation(outToRightAnimation());
					} else {
						PrevChild.startAnimation(outToLeftAnimation());
					}
				} else {
					// The outgoing page's scroll position is saved before SetNewDevice switches
					// the selected unit.
					AppData.setScrollpos(PageScroll.getScrollY());
					// change view
					if (startpt.x > currentX) {
						// The incoming page animates from where the finger left it. mPos then
						// wraps like the flipper: with UnitStart 3 and FlipperSize 5, stepping on
						// from unit 7 gives 3.
						RemoteFlipper.setInAnimation(inAnimation(NextChild
								.getLeft()));
						RemoteFlipper.setOutAnimation(outToLeftAnimation());
						RemoteFlipper.showNext();
						// Clearing the neighbour references before the animations end keeps
						// Animlistener from hiding the page that is now shown.
						NextChild = null;
						PrevChild = null;
						mPos++;
						if(mPos >= UnitStart + FlipperSize)mPos = UnitStart;
						SetNewDevice(mPos);
					} else {
						RemoteFlipper.setInAnimation(inAnimation(PrevChild
								.getLeft()));
						RemoteFlipper.setOutAnimation(outToRightAnimation());
						NextChild = null;
						PrevChild = null;
						RemoteFlipper.showPrevious();
						mPos--;
						if(mPos < UnitStart)mPos = UnitStart + FlipperSize - 1;
						SetNewDevice(mPos);
						
					}
					// After the switch the view fields and button wrappers are rebound to the new
					// visible page, and the dots are updated to light the new unit.
					PageScroll.TouchupForceStop();
					SetRemotePara(RemoteFlipper.getCurrentView());
					
					if (FlipperSize > 1) {
						for (int i = 0; i < FlipperSize; i++) {
							if (mPos == UnitStart + i) {
								((ImageView) Pagedot.getChildAt(i))
										.setImageResource(R.drawable.ic_text_dot);
							} else {
								((ImageView) Pagedot.getChildAt(i))
										.setImageResource(R.drawable.ic_text_dot_dark);
							}
						}
					}
				}
			}
			// Every release ends the gesture, whatever state it was in.
			Runmode = NONE;
			PageScroll.PassTouchUP();
			
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Zoom
			InitialDist = spacing(event);
			// A second finger starts a pinch only when the fingers are more than 10 pixels apart,
			// scaling is not locked and no fling is under way.
			if ((InitialDist > 10f) && !ScaleLock) {
				if ((Runmode == DOWN) || (Runmode == DRAG)) {
					midPoint(midpt, event);
					// Converts the midpoint to unscaled frame units: scrollY 400, midpoint y 200
					// and ratio 1.25 give AbsDist 480, and at scale 1.5 the ZOOM case scrolls to
					// 480 × 1.5 − 200 = 520.
					AbsDist = (PageScroll.getScrollY() + midpt.y) / ScrnRatio;
					Runmode = ZOOM;
					OldScale = ScrnRatio;
				}
			}
			break;
		}
		// Returning true consumes the event, so the scroll view keeps receiving the rest of the
		// gesture.
		return true;
	}

	/**
	 * Takes the clicked button view, flashes the LED over the frame for 300 ms, gives haptic
	 * feedback and sends that button's code through the communication service.
	 */
	public void onClickHandler(View v) {
		int Remote = GenRemoteCode(v);
		// The LED sits at frame position (295, 77), 32 units square, scaled by ScrnRatio and
		// shifted by the frame's centring offset; ScrnWidth 720 at ratio 1.0 gives offset 360 −
		// 310 = 50 and a left margin of 345.
		offset = (int) ((ScrnWidth / 2) - (620 * ScrnRatio) / 2);
		ledlight.setVisibility(View.VISIBLE);
		Paraled = (RelativeLayout.LayoutParams) ledlight
				.getLayoutParams();

		Paraled.width = (int) (ScrnRatio * 32);
		Paraled.height = (int) (ScrnRatio * 32);
		Paraled.leftMargin = (int) (295 * ScrnRatio) + offset;
		Paraled.topMargin = (int) (77 * ScrnRatio);
		ledlight.setLayoutParams(Paraled);
		ledsendhandler.postDelayed(OffLedRunnable, 300);

		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// A view whose id is not in the table yields code 0 from GenRemoteCode, and that code is
		// still sent.
		CommunicationService.SendRemoteKey(Remote);
	}

	/**
	 * Frame image per skin, indexed by skin number.
	 */
	public static final int[] bg = new int[] { R.drawable.remote_full,
			R.drawable.remote_full_w };

	/**
	 * Button geometry in unscaled frame units, indexed by button number in the same order as id:
	 * left, top, width and height are each multiplied by the page ratio, and the left edge also
	 * gets the centring offset.
	 */
	public static final int[] posx = new int[] { 464, 74, 243, 433, 74, 254,
			433, 95, 437, 246, 246, 109, 400, 248, 89, 89, 431, 431, 265, 123,
			259, 385, 241, 86, 415, 123, 385, 258, 116, 270, 423, 116, 270, 423,
			116, 270, 423, 270, 116, 423, 83, 205, 328, 451 };
	public static final int[] posy = new int[] { 125, 298, 244, 298, 443,
			444, 443, 578, 578, 592, 883, 729, 729, 731, 985, 1103, 985, 1103,
			1056, 1274, 1239, 1273, 1376, 1408, 1408, 1517, 1519, 1617, 1779,
			1779, 1779, 1908, 1908, 1908, 2038, 2038, 2038, 2167, 2167, 2167,
			2330, 2330, 2330, 2330, };

	public static final int[] width = new int[] { 81, 113, 134, 113, 113, 113,
			113, 88, 88, 128, 128, 111, 111, 124, 100, 100, 100, 100, 90, 112,
			102, 112, 138, 119, 119, 112, 112, 104, 81, 81, 81, 81, 81, 81, 81,
			81, 81, 81, 81, 81, 86, 87, 86, 86 };

	public static final int[] height = new int[] { 80, 78, 134, 77, 78, 78,
			78, 89, 89, 111, 111, 128, 128, 124, 118, 117, 118, 118, 90, 96,
			103, 98, 138, 74, 74, 102, 98, 75, 82, 81, 81, 81, 81, 81, 81, 82,
			81, 81, 81, 81, 87, 86, 86, 86 };

	/**
	 * Key code sent for each button number, in the same order as id.
	 */
	public static final int[] RemoteCode = new int[] { 0x11, 0x32, 0x0F, 0x33,
			0x34, 0x4e, 0x4f, 0x35, 0x36, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x14,
			0x15, 0x16, 0x17, 0x18, 0x24, 0x22, 0x23, 0x21, 0x25, 0x26, 0x27,
			0x28, 0x37, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
			0x60, 0x38, 0x39, 0x48, 0x4b, 0x4c, 0x4d };
	/**
	 * Layout ids of the buttons; the position in this array is the button number used to index
	 * every parallel table.
	 */
	public static final int[] id = new int[] { R.id.IDButtonPwr,
			R.id.IDButtonepg,
			R.id.IDButtonmainmenu,
			R.id.IDButtontext,
			R.id.IDButtonasp,
			R.id.IDButtonaudio, R.id.IDButtonsubtitle,
			R.id.IDButtonescape, R.id.IDButtoninfo, R.id.IDButtonup,
			R.id.IDButtondown,
			R.id.IDButtonleft, R.id.IDButtonright, R.id.IDButtonenter,
			R.id.IDButtonvol_plus, R.id.IDButtonvol_minus,
			R.id.IDButtonch_plus, R.id.IDButtonch_minus,
			R.id.IDButtonmute, R.id.IDButtonrecord, R.id.IDButtonpause,
			R.id.IDButtonstop, R.id.IDButtonplay, R.id.IDButtonbackward,
			R.id.IDButtonforward, R.id.IDButtonprev, R.id.IDButtonnext,
			R.id.IDButtonsource,
			// number keys
			R.id.IDButtonnum_1, R.id.IDButtonnum_2, R.id.IDButtonnum_3,
			R.id.IDButtonnum_4, R.id.IDButtonnum_5, R.id.IDButtonnum_6,
			R.id.IDButtonnum_7, R.id.IDButtonnum_8, R.id.IDButtonnum_9,
			R.id.IDButtonnum_0,
			// yes/no
			R.id.IDButtonno, R.id.IDButtonyes,
			// rgby
			R.id.IDButtonred, R.id.IDButtongreen, R.id.IDButtonyellow,
			R.id.IDButtonblue, };

	/**
	 * Cover image per button number, used as the button's background and as the base of the
	 * pressed image in ButtonPress; several buttons share one image.
	 */
	public static final int[] resid_cover = new int[] { R.drawable.power_cover,

	R.drawable.asp_cover, R.drawable.mainmenu_cover, R.drawable.asp_cover,

	R.drawable.asp_cover, R.drawable.asp_cover, R.drawable.asp_cover,

	R.drawable.escape_cover, R.drawable.escape_cover, R.drawable.up_cover,
			R.drawable.down_cover,

			R.drawable.left_cover, R.drawable.right_cover,
			R.drawable.enter_cover,

			R.drawable.ch_plus_cover, R.drawable.ch_minus_cover,
			R.drawable.ch_plus_cover, R.drawable.ch_minus_cover,

			R.drawable.mute_cover, R.drawable.next_cover,
			R.drawable.pause_cover, R.drawable.prev_cover,
			R.drawable.play_cover, R.drawable.backward_cover,
			R.drawable.backward_cover, R.drawable.prev_cover,
			R.drawable.next_cover,

			R.drawable.source_cover,

			R.drawable.no_cover, R.drawable.no_cover, R.drawable.no_cover,
			R.drawable.no_cover, R.drawable.no_cover, R.drawable.no_cover,
			R.drawable.no_cover, R.drawable.no_cover, R.drawable.no_cover,
			R.drawable.no_cover,

			R.drawable.no_cover, R.drawable.no_cover,

			R.drawable.color_cover, R.drawable.color_cover,
			R.drawable.color_cover, R.drawable.color_cover, };

	/**
	 * Finds the view's id in id and returns the code at the same index, or 0 when the id is not
	 * there.
	 */
	private int GenRemoteCode(View v) {
		int CurId = v.getId();
		for (int i = 0; i < mButton; i++) {
			if (CurId == id[i]) {
				return RemoteCode[i];
			}
		}
		return 0;
	}

	/**
	 * When a unit exists, the visible page's scroll position is saved, and unless the activity is
	 * finishing the service threads are stopped and the stored list updated. The unit and list
	 * receivers from onResume are unregistered unconditionally, keeping the two calls paired.
	 */
	@Override
	protected void onPause() {
		if (AppData.UnitExist()) {
			AppData.setScrollpos(ZoomView.getScrollY());
			if (!isFinishing()) {
				if (CommunicationService != null) {
					CommunicationService.stopThreads();
				}
				AppData.UpdateDBList(false);
				System.gc();
			}

		}
		unregisterReceiver(receiverUnit);
		unregisterReceiver(receiverList);

		super.onPause();
	}

	@Override
	protected void onStop() {
		OnStop = true;
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Registered on each resume and unregistered in onPause, so these receivers run only while
		// the activity is in front.
		IntentFilter filter3 = new IntentFilter(commservice.ADDUNIT);
		registerReceiver(receiverUnit, filter3);

		IntentFilter filter4 = new IntentFilter(commservice.LISTUPDATE);
		registerReceiver(receiverList, filter4);
		super.onResume();

		// Demo mode skips the unit recheck below by clearing OnStop.
		if (AppData.isDemoMode()) {
			System.gc();
			OnStop = false;
		}

		// After a stop the current unit is looked up again through the service; if it is not found
		// the activity finishes with result code 1.
		if (OnStop) {
			if (!CommunicationService.Search_CurrentUnit()) {
				Intent intent2 = new Intent();
				setResult(1, intent2);
				finish();
			}
		}
		System.gc();
		OnStop = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On restart outside demo mode, a missing service, a missing client entry for mPos or a
	 * cleared context finishes the activity with result code 1.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!AppData.isDemoMode()) {
			if ((CommunicationService == null)
					|| (mtvctrlapp.Client[mPos] == null)
					|| (RemoteOutputContext == null)) {
				Intent intent2 = new Intent();
				setResult(1, intent2);
				finish();
			}
		}
	}

	@Override
	public void finish() {
		System.gc();
		super.finish();
	}

	/**
	 * Undoes onCreate: unregisters its three receivers, cancels the pending LED runnable before
	 * dropping the handler, detaches the button listeners, empties every page, unbinds the service
	 * and recycles the frame bitmaps. Recycling comes after the pages are emptied because their
	 * frames show these same bitmaps.
	 */
	@Override
	public void onDestroy() {

		unregisterReceiver(receiverErrRemote);
		unregisterReceiver(receiverErrRename);
		unregisterReceiver(mShakeReceiver);

		Wallpaper = null;
		TmpDrawable = null;
		ButtonPress = null;
		ledsendhandler.removeCallbacks(OffLedRunnable);
		ledsendhandler = null;
		OffLedRunnable = null;
		for (int i = 0; i < mButton; i++) {
			ButtonArray[i].ButtonView.setOnTouchListener(null);
		}

		for (int i = 0; i < RemoteFlipper.getChildCount(); i++) {
			((RelativeLayout) RemoteFlipper.getChildAt(i).findViewById(
					R.id.IDRemoteLayout)).removeAllViewsInLayout();
		}
		RemoteFlipper.removeAllViewsInLayout();

		unbindService(serviceconnection);
		for (int i = 0; i < SkinCount; i++) {
			if (FrameBmp[i] != null) {
				FrameBmp[i].recycle();
				FrameBmp[i] = null;
			}
		}
		super.onDestroy();
		RemoteOutputContext = null;
	}

	/**
	 * Layout params reused by onClickHandler for the LED and by SetRatio for the frame.
	 */
	RelativeLayout.LayoutParams Paraled;
	RelativeLayout.LayoutParams ParaBG;

	/**
	 * Points the cached title, scroll view, wallpaper, frame, LED and all button wrappers at the
	 * given page, makes this activity that page's touch listener and restores the selected unit's
	 * scroll position. It must run after each change of visible page, since onTouch,
	 * onClickHandler and the skin code act on these fields.
	 */
	private void SetRemotePara(View TmpCurView) {
		TitleText = (TextView) TmpCurView.findViewById(R.id.IDUNitName);
		ZoomView = (ZoomScrollView) TmpCurView
				.findViewById(R.id.IDZScrollLayout);
		Wallpaper = (LinearLayout) TmpCurView.findViewById(R.id.IDRemoteCoreBG);
		RemoteFrame = (ImageView) TmpCurView.findViewById(R.id.IDRemoteFrame);
		RemoteFrame.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		RemoteFrame.setDrawingCacheEnabled(true);
		ledlight = (ImageView) TmpCurView.findViewById(R.id.IDLED);

		for (int i = 0; i < mButton; i++) {
			ButtonArray[i].ChangeView(TmpCurView);
		}
		ledlight.setVisibility(View.INVISIBLE);

		ZoomView.setOnTouchListener(this);
		ZoomView.scrollTo(0, Scrnpos);

	}

	/**
	 * Ties a button number to the Button with that id on the current page, so the number can index
	 * the geometry and image tables.
	 */
	private class RemoteButtonView {

		public View CurrentViewFrame;
		private int CurButton;
		public Button ButtonView;
		private RelativeLayout.LayoutParams Para1;

		RemoteButtonView(int ButtonNo, View InputView) {
			if (ButtonNo > mButton) {
				ButtonNo = 0;
			}
			CurrentViewFrame = InputView;
			CurButton = ButtonNo;
			ButtonView = (Button) CurrentViewFrame
					.findViewById(id[CurButton]);
			ButtonView.setOnTouchListener(ButtonPress);
		}

		/**
		 * Rebinding also attaches ButtonPress to the new page's button.
		 */
		public void ChangeView(View InputView) {
			CurrentViewFrame = InputView;
			ButtonView = (Button) InputView.findViewById(id[CurButton]);
			ButtonView.setOnTouchListener(ButtonPress);
		}

		public void ButtonSetColor(int mColor) {
			BitmapFactory.Options ButtonOption = new BitmapFactory.Options();

			ButtonOption.inJustDecodeBounds = true;
			Bitmap ButtonBmp = BitmapFactory.decodeResource(getResources(),
					resid_cover[CurButton], ButtonOption);
			Drawable ButtonDrawable = new BitmapDrawable(getResources(),
					ButtonBmp);

			ButtonView.setBackgroundDrawable(ButtonDrawable);
		}

		/**
		 * Scales the button's geometry from the tables, truncating toward zero: at ratio 1.0 and
		 * offset 50, button 0 gets width 81, height 80, left 464 + 50 = 514 and top 125.
		 */
		public void ButtonSetlayoutRatio(float ratio, int XOffset) {
			Para1 = (RelativeLayout.LayoutParams) ButtonView
					.getLayoutParams();

			Para1.width = (int) (width[CurButton] * ratio);
			Para1.height = (int) (height[CurButton] * ratio);
			Para1.leftMargin = (int) (posx[CurButton] * ratio)
					+ XOffset;
			Para1.topMargin = (int) (posy[CurButton] * ratio);
			ButtonView.setLayoutParams(Para1);
		}
	}

	/**
	 * The frame is rescaled on each call, but buttons move only when ButtonCtrl is true, which
	 * onTouch passes once at the end of a pinch rather than on every move. SetRatio runs first so
	 * offset matches input.
	 */
	public void SetRemoteRatio(float input, boolean ButtonCtrl) {

		SetRatio(RemoteFrame, input);

		if(ButtonCtrl){
		for (RemoteButtonView V : ButtonArray) {
			V.ButtonSetlayoutRatio(input, offset);
		}
		}

	}

	/**
	 * Horizontal centring offset for the frame and buttons, written by SetRatio and onClickHandler
	 * and read by SetRemoteRatio.
	 */
	int offset;

	/**
	 * Scales the image uniformly by input and shifts it right by the offset that centres the
	 * 620-wide frame, then sets the view height to 2604 × input; a zero input means RatioMax.
	 * ScrnWidth 720 and input 1.1 give offset 360 − 341 = 19 and height 2864.
	 */
	public void SetRatio(ImageView TargetImg, float input) {
		if (input == 0) {
			input = RatioMax;
		}

		offset = (int) ((ScrnWidth / 2) - (620 * input) / 2);
		Imgmatrix.setScale(input, input);
		Imgmatrix.postTranslate(offset, 0);

		TargetImg.setScaleType(ImageView.ScaleType.MATRIX);
		TargetImg.setImageMatrix(Imgmatrix);

		ParaBG = (RelativeLayout.LayoutParams) TargetImg.getLayoutParams();
		ParaBG.height = (int) (2604 * input);
		TargetImg.setLayoutParams(ParaBG);
	}

	/**
	 * Decodes one frame bitmap per skin as RGB_565, two bytes per pixel without alpha, half the
	 * memory of ARGB_8888.
	 */
	public void InitWallpaper() {

		if (!inited) {
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bmpOptions.inPurgeable = true;
			bmpOptions.inInputShareable = true;
			bmpOptions.inDither = true;
			for (int i = 0; i < SkinCount; i++) {
				FrameBmp[i] = BitmapFactory.decodeResource(getResources(),
						bg[i], bmpOptions);
			}
			inited = true;
		}
	}

	public void UpdateWallpaper() {
		UpdateWallpaper(Wallpaper, SkinColor);
	}

	/**
	 * Maps a skin number to the page background colour; any number not listed gets opaque black.
	 */
	public void UpdateWallpaper(LinearLayout mWall, int Skin) {
		int Color;
		switch (Skin) {
		case 1:
			Color = 0xFFFFFFFF;
			break;

		case 2:
			Color = 0xFFFFFFFF;
			break;

		case 3:
			Color = 0x80808080;
			break;

		case 0:
		default:
			Color = 0xFF000000;
		}
		mWall.setBackgroundColor(Color);
	}

	/**
	 * Applies SkinColor to the visible page only, both its background and its frame bitmap.
	 */
	public void UpdateSkin() {

		UpdateWallpaper();
		RemoteFrame.setImageBitmap(FrameBmp[SkinColor]);

	}

	/**
	 * Inflates one page for the given unit and appends it when the flipper holds no more than
	 * LIMIT_REMOTE children beforehand. The page gets the unit's name, skin capped at the last
	 * one, the shared frame bitmap, its stored ratio or RatioMax, its stored scroll position and
	 * its button layout; buttons here use Math.round, so at ratio 1.2 button 0's width is
	 * round(97.2) = 97.
	 */
	private void InsertView(int unitpos) {
		View NewRemote = View.inflate(this, R.layout.remotecore, null);
		if (RemoteFlipper.getChildCount() <= LIMIT_REMOTE) {

			int posadd = RemoteFlipper.getChildCount();
			RemoteFlipper.addView(NewRemote, posadd);// create View
			NewRemote = RemoteFlipper.getChildAt(posadd);

			TextView TmpTitle = (TextView) NewRemote
					.findViewById(R.id.IDUNitName);
			TmpTitle.setText(AppData.getName(unitpos));

			byte TmpSkin = (byte) Math.min(AppData.getSkin(unitpos), SkinCount - 1);
			LinearLayout TmpWallpaper = (LinearLayout) NewRemote
					.findViewById(R.id.IDRemoteCoreBG);
			UpdateWallpaper(TmpWallpaper, TmpSkin);

			ImageView TmpFrame = (ImageView) NewRemote
					.findViewById(R.id.IDRemoteFrame);
			TmpFrame.setImageBitmap(FrameBmp[TmpSkin]);

			ZoomScrollView TmpScroll = (ZoomScrollView) NewRemote
					.findViewById(R.id.IDZScrollLayout);

			float tmpratio = AppData.getRatio(unitpos);
			if (tmpratio == 0)
				tmpratio = RatioMax;

			SetRatio(TmpFrame, tmpratio);
			
			TmpScroll.scrollTo(0, AppData.getScrollpos(unitpos));

			BitmapFactory.Options ButtonOption = new BitmapFactory.Options();
			ButtonOption.inJustDecodeBounds = true;

			int tmpoffset = (int) ((ScrnWidth / 2) - (620 * tmpratio) / 2);
			for (int i = 0; i < mButton; i++) {
				Button ButtonView = (Button) NewRemote
						.findViewById(id[i]);
				Bitmap ButtonBmp = BitmapFactory.decodeResource(
						getResources(), resid_cover[i], ButtonOption);
				Drawable ButtonDrawable = new BitmapDrawable(getResources(),
						ButtonBmp);

				ButtonView.setBackgroundDrawable(ButtonDrawable);

				RelativeLayout.LayoutParams Para1 = (RelativeLayout.LayoutParams) ButtonView
						.getLayoutParams();
				Para1.width = Math.round(width[i] * tmpratio);
				Para1.height = Math.round(height[i] * tmpratio);
				Para1.leftMargin = Math.round(posx[i] * tmpratio)
						+ tmpoffset;
				Para1.topMargin = Math.round(posy[i] * tmpratio);
				ButtonView.setLayoutParams(Para1);


			}

		}
	}

	/**
	 * Distance between the first two pointers; it needs at least two, which holds for POINTER_DOWN
	 * and ZOOM moves. The fields x and y serve as scratch.
	 */
	private float spacing(MotionEvent event) {
		x = event.getX(0) - event.getX(1);
		y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers in view coordinates, written into point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		x = event.getX(0) + event.getX(1);
		y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Makes unit pos the selected one in AppData and, only when that succeeds, reloads its name,
	 * skin, locks, ratio and scroll position, a zero ratio again meaning RatioMax.
	 */
	private void SetNewDevice(int pos) {

		if (AppData.setUnit(pos)) {
			UnitStr = AppData.getUnitName();
			SkinColor = AppData.getSkin();
			ShakeLock = AppData.getShakeLock();
			ScaleLock = AppData.getScaleLock();
			ScrnRatio = AppData.getRatio();
			Scrnpos = AppData.getScrollpos();
			mPos = AppData.getUnit();
			
			if (ScrnRatio == 0)
				ScrnRatio = RatioMax;
		}
	}

	/**
	 * The lock items get check-box icons, which onPrepareOptionsMenu sets each time the menu
	 * opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, R.id.MenuRename, 0, getString(R.string.Menu_Rename))
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(1, R.id.MenuScaleLock, 0, getString(R.string.Menu_ScaleLock))
				.setIcon(R.drawable.btn_check_off);
		menu.add(1, R.id.MenuShakeLock, 0, getString(R.string.Menu_ShakeLock))
				.setIcon(R.drawable.btn_check_off);
		menu.add(1, R.id.MenuInfo, 0, getString(R.string.Menu_info))
				.setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	/**
	 * Lock toggles take effect at once and are saved through AppData; each item is reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		/* Switch on the ID of the item, to get what the user selected. */
		switch (item.getItemId()) {
		case R.id.MenuRename:
			MenuRenamePopDialog(UnitStr);
			break;

		case R.id.MenuScaleLock:
			ScaleLock = !ScaleLock;
			AppData.setScaleLock(ScaleLock);

			break;

		case R.id.MenuShakeLock:
			ShakeLock = !ShakeLock;
			AppData.setShakeLock(ShakeLock);
			break;

		case R.id.MenuInfo:
			MenuInfoPopDialog();
			break;

		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.MenuScaleLock);

		if (ScaleLock) {
			item.setIcon(R.drawable.btn_check_on);
		} else {
			item.setIcon(R.drawable.btn_check_off);
		}
		item = menu.findItem(R.id.MenuShakeLock);

		if (!ShakeLock) {
			item.setIcon(R.drawable.btn_check_on);
		} else {
			item.setIcon(R.drawable.btn_check_off);
		}

		return true;
	}

	/**
	 * Lists the selected unit's model, firmware and address read-only in a dialog titled with the
	 * unit's name.
	 */
	private void MenuInfoPopDialog() {
		CharSequence[] cs = {
				new StringBuilder().append(
						getString(R.string.Menu_info_Modelname)).append(" ")
						.append(AppData.getUnitModel()).toString(),
				new StringBuilder().append(
						getString(R.string.Menu_info_FWversion)).append(" ")
						.append(AppData.getUnitFirmware()).toString(),
				new StringBuilder().append(getString(R.string.Menu_info_IP))
						.append(" ").append(AppData.getUnitIP()).toString() };
		new AlertDialog.Builder(RemoteOutputContext)
				.setTitle(
						new StringBuilder().append(AppData.getUnitName())
								.append(" ")
								.append(getString(R.string.Menu_info))
								.toString())
				.setIcon(android.R.drawable.ic_dialog_info).setItems(cs, null)
				.setPositiveButton(getString(R.string.ButtonOK), null).show();

	}

	/**
	 * Shown when a name is too long; its OK button reopens the rename dialog with the rejected
	 * text so it can be shortened.
	 */
	private void MenuErrLenDialog(final String LastStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				RemoteOutputContext);
		builder.setTitle(getString(R.string.Invalid_Rename_len))
				.setNegativeButton(getString(R.string.ButtonOK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MenuRenamePopDialog(LastStr);
							}
						});
		AlertDialog ErrDialog = builder.create();

		ErrDialog.show();
	}

	/**
	 * Edit dialog for the unit name, started with InputStr and the cursor at its end; the keyboard
	 * is forced visible once it shows.
	 */
	private void MenuRenamePopDialog(final String InputStr) {

		AlertDialog.Builder RenameDialog = new AlertDialog.Builder(
				RemoteOutputContext);

		RenameDialog.setTitle(getString(R.string.Menu_rename_devicename));
		RenameDialog.setIcon(android.R.drawable.ic_menu_edit);

		final EditText edit = new EditText(RemoteOutputContext);
		edit.setSingleLine();
		edit.setText(InputStr);
		edit.setSelection(edit.getText().length());

		RenameDialog.setView(edit);
		RenameDialog.setPositiveButton(getString(R.string.ButtonOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed input is checked in order: empty shows an error, more than 31
						// bytes in the default charset goes to MenuErrLenDialog, an unchanged name
						// does nothing, and otherwise the title changes only if the service
						// reports the rename worked.
						String Returntitle = edit.getText().toString().trim();
						if (0 == Returntitle.length()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									RemoteOutputContext);
							builder.setTitle(getString(R.string.Invalid_Rename))
									.setNeutralButton(
											getString(R.string.ButtonOK), null)
									.show();

						}

						else {
							if (Returntitle.getBytes().length > 31) {
								MenuErrLenDialog(Returntitle);
							} else {
								if (!UnitStr.equals(Returntitle)) {
									if (CommunicationService
											.RenameUnit(Returntitle)) {
										UnitStr = Returntitle;
										TitleText.setText(UnitStr);
									}
								}
							}

						}
					}
				});
		RenameDialog.setNegativeButton(getString(R.string.ButtonCancel), null);

		AlertDialog Dialog = RenameDialog.create();
		Dialog.show();
		Dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	/* ============================Animation start==================== */

	private View PrevChild;
	/**
	 * Neighbour pages and the dragged page during a fling, set when a fling begins; the neighbours
	 * are cleared when a page change is committed.
	 */
	private View NextChild;
	private View CurView;

	/**
	 * Slides a view from x offset Curpos to its laid-out place over 200 ms; its listener hides the
	 * neighbours when it ends.
	 */
	private Animation inAnimation(int Curpos) {
		Animation inAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
				Curpos, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		inAnim.setDuration(200);
		inAnim.setAnimationListener(Animlistener);
		return inAnim;
	}

	/**
	 * Slides a view one parent width to the left over 200 ms.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		outtoLeft.setDuration(200);
		return outtoLeft;
	}

	/**
	 * Slides a view one parent width to the right over 200 ms.
	 */
	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		outtoRight.setDuration(200);
		return outtoRight;
	}

	/**
	 * Runs after an in-animation and hides whichever neighbours are still referenced; after a
	 * committed switch both are null, so the new page stays visible.
	 */
	private Animation.AnimationListener Animlistener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (PrevChild != null)
				PrevChild.setVisibility(View.INVISIBLE);
			if (NextChild != null)
				NextChild.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * For the rename error broadcast: a SUCCESS extra of true ends here; otherwise the title
	 * reverts to AppData's name and an alert titled with the action string is shown.
	 */
	private class RenameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				boolean Result = extras.getBoolean("SUCCESS");
				if (Result)
					return;
			}
			UnitStr = AppData.getUnitName();
			TitleText.setText(UnitStr);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					RemoteOutputContext);

			builder.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(intent.getAction())
					.setNeutralButton(getString(R.string.ButtonOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	/**
	 * Shows an alert titled with the error action; pressing OK closes the activity.
	 */
	private class ErrReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					RemoteOutputContext);

			builder.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(intent.getAction())
					.setNeutralButton(getString(R.string.ButtonOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}
	}

	/**
	 * When the unit total is unchanged, the selected unit is taken from the visible child as
	 * UnitStart + index and written back to AppData.
	 */
	private class ListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (mUnit == AppData.getTotal()) {
				mPos = UnitStart + RemoteFlipper.getDisplayedChild();
				AppData.setUnit(mPos);

			}
			System.gc();
		}
	}

	/**
	 * Cycles the skin 0, 1, 0 on each shake unless shakes are locked, saves it and repaints the
	 * visible page.
	 */
	private class ShakeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (!ShakeLock) {
				SkinColor++;
				if (SkinColor >= SkinCount) {
					SkinColor = 0;
				}
				AppData.setSkin(SkinColor);
				UpdateSkin();
			}
		}
	}

	private ErrReceiver receiverErrRemote = new ErrReceiver();
	private RenameReceiver receiverErrRename = new RenameReceiver();
	private UnitReceiver receiverUnit = new UnitReceiver();
	private ListReceiver receiverList = new ListReceiver();

	/**
	 * Appends a page when a unit is added at position mUnit, the end of the list, while fewer than
	 * five pages exist. With fewer than five units UnitStart is 0, so dot index mUnit matches the
	 * new page; a lone page got no dot in onCreate, so its lit dot is added first.
	 */
	private class UnitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (FlipperSize < LIMIT_REMOTE) {

					// A missing UNITPOS reads as 0.
					int TmpGetUnit = extras.getInt("UNITPOS");
					if (mUnit == TmpGetUnit) {// new
						if (RemoteFlipper.getChildCount() == 1) {
							ImageView Dotpage = new ImageView(
									RemoteOutputContext);
							Dotpage.setImageResource(R.drawable.ic_text_dot);
							Pagedot.addView(Dotpage, 0);
						}
						ImageView Dotpage = new ImageView(RemoteOutputContext);
						Dotpage.setImageResource(R.drawable.ic_text_dot_dark);
						Pagedot.addView(Dotpage, mUnit);
						InsertView(mUnit);
						mUnit++;
						FlipperSize = RemoteFlipper.getChildCount();
					}
				}
			}
		}
	}
}
