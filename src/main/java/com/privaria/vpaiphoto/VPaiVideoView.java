/*
 * Plays a spherical video from a local file, a remote device, cloud storage or a community post,
 * using either a spherical player fed by a MediaPlayer or a pano stereo player. loadFile or
 * loadPost must run first. It inflates the layout, resolves the media Uri and wires both players,
 * and then initViews builds the controls. Player callbacks, device replies and timers all post to
 * one Handler, which updates the seek bar, the buffering wheel, the delete result and control
 * hiding. Display, projection, interactive, filter and beauty settings are shared through the
 * Config singleton and the default preferences.
 */
package com.privaria.vpaiphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.asus.camera360.R;
import com.via.stereoplayerlib.PanoStereoVideoPlayer;
import com.via.vpaicloud.community.request.StereoProcessReq;
import com.via.vpaicloud.community.respond.Post;
import com.via.vpaicloud.storage.CloudStorageManager;
import com.via.vpailib.vpaiinterface.IGestureListener;
import com.via.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.via.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.Features;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VrMediaPlayer;
import com.privaria.receiver.DeleteResultReceiver;
import com.privaria.camera.FilterPickView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.animation.BarAnimation;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudService;
import com.privaria.community.views.ProgressWheel;
import com.privaria.community.views.popup.FunctionPopupWindow;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.EditVideoActivity;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.GalleryUtil;
import com.privaria.gallery.OrientationController;
import com.privaria.gallery.SharePopupWindow;
import com.privaria.gallery.SquareProgressBar;
import com.privaria.util.CaptureImage;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.Util;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the listener for MediaPlayer buffering, error, info and prepared events, for button
 * clicks, seek bar drags, spherical player gestures and device message replies, so all of these
 * callbacks land on this one view.
 */
public class VPaiVideoView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, IGestureListener, DeviceMessage.DeviceMessageCallback {

	private static final String TAG = "VPaiVideoView";

	/**
	 * Message kinds dispatched by handler. Each is posted from a player callback, a timer or a
	 * device reply.
	 */
	private static final int MSG_UPDATE_PROGRESS = 272;
	private static final int MSG_SET_DURATION = 273;
	private static final int MSG_DELETE_TIMEOUT = 276;
	private static final int MSG_DELETE_RESULT = 277;
	private static final int MSG_HIDE_CONTROLS = 278;
	private static final int MSG_BUFFERING = 279;

	/**
	 * Display modes are stored in Config and passed to sphericalPlayer.setDisplayMode. The VR and
	 * VR180 buttons are selected only when the saved mode equals their constant.
	 */
	private static final int DISPLAY_MODE_FLAT = 101;
	private static final int DISPLAY_MODE_VR = 102;
	private static final int DISPLAY_MODE_VR180 = 103;

	/**
	 * Projection codes are passed to sphericalPlayer.setProjectionMode and saved in Config.
	 * applyProjectionMode updates buttons only for the first three, and saves the pano stereo code
	 * without any button change.
	 */
	private static final int PROJECTION_PERSPECTIVE = 0;
	private static final int PROJECTION_LITTLEPLANET = 1;
	private static final int PROJECTION_FISHEYE = 2;
	private static final int PROJECTION_PANO_STEREO = 4;

	/**
	 * BOTH equals MOTION plus TOUCH. Whichever value is chosen is also saved under the preference
	 * key player_interactive_mode.
	 */
	private static final int INTERACTIVE_MOTION = 1;
	private static final int INTERACTIVE_TOUCH = 2;
	private static final int INTERACTIVE_BOTH = 3;

	private VrMediaPlayer vrPlayer;
	private Surface videoSurface = null;
	/**
	 * Set by either player's prepared callback. Until then, buffering updates are dropped and a
	 * stopped player does not pin the seek bar to its max.
	 */
	private boolean prepared = false;
	private FileInfo currentFile;
	private SphericalMediaPlayer sphericalPlayer;
	private Uri mIntentUri;
	private DeleteResultReceiver deleteHelper = new DeleteResultReceiver();
	
	private String fileName;
	/**
	 * True when the media Uri is not a file Uri. It enables the buffering wheel, hides the filter
	 * button and makes the download button download instead of share.
	 */
	private boolean isRemote = false;
	private boolean isCloud = false;
	private boolean isPostVideo = false;
	/**
	 * While true, scheduleHideControls actually schedules or cancels the auto-hide, and the back
	 * button leaves VR instead of finishing the activity.
	 */
	public boolean vrMode = false;
	private OrientationController orientation = new OrientationController();
	private View rootView;
	/**
	 * Title text. After loading, the time part may be wrapped in HTML tags, which initViews
	 * renders with Html.fromHtml.
	 */
	private String dateText = "";
	private long fileSize = 0;
	private String localFileName;

	private HorizontalImageText touchModeView;
	private HorizontalImageText motionModeView;
	private View systemBar, titleLayout;
	private BarAnimation topBarAnim, bottomBarAnim, controlsAnim;
	protected View modeView, pickerBack;
	private HorizontalImageText[] displayModeButtons = new HorizontalImageText[3];
	private FadeAnimation modeFadeIn, modeFadeOut, pickerFadeIn, pickerFadeOut;
	private View reloadView;
	private ImageView shareButton, deleteButton, downloadButton;
	private Activity activity;
	private AlertDialog deleteDialog;
	private TextView durationText, timeText;
	private SeekBar progressSeekBar;
	private ImageView playButton;
	private SquareProgressBar downloadProgressBar;
	private TextView downloadProgressText;
	private int processedPercent = 0;
	/**
	 * Set to 1 when playback is within the last 500 ms of the clip, otherwise 0. Pause requests in
	 * that window rewind to the start instead of pausing.
	 */
	private int endFlag = 0;
	protected View controlsBar;
	protected ImageView playerSettingButton, filterSettingButton;
	protected DisplayModeSwitcher displayModeSwitcher;
	private ImageView functionButton;
	private FunctionPopupWindow moreMenu;
	private FilterPickView filterPickView;
	private FilterAdapter filterAdapter;
	private RelativeLayout beautyPicker;
	private GridView beautyGrid;
	private BeautyAdapter beautyAdapter;
	private ProgressWheel progressWheel;
	private TextView percentText;
	/**
	 * Seek bar position at the previous buffering message, used to tell whether playback has moved
	 * since then.
	 */
	private int lastPlayPosition = 0;
	private ProgressBar progressBar;
	private PanoStereoVideoPlayer panoStereoPlayer;
	private boolean isPanoStereo;
	/**
	 * False while a device delete request is outstanding. The timeout message reports failure only
	 * while it is still false, so a result that arrives first makes the later timeout do nothing.
	 */
	private boolean deleteIdle = true;
	private SharePopupWindow sharePopup;
	public VPaiPhotoView.LoadStatus loadStatus = VPaiPhotoView.LoadStatus.STATUS_LOAD;
	private VPaiPhotoView.ProjectModeChangeListener projectModeListener;

	/**
	 * Created with the Looper of the constructing thread. Background callbacks post here so that
	 * widget changes happen on that thread.
	 */
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Removing first keeps a single pending tick, so repeated sends never start
				// parallel once-a-second loops. The loop stops only when a removeMessages call
				// clears it.
				removeMessages(MSG_UPDATE_PROGRESS);
				sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
				updateProgress();
				break;
			case MSG_SET_DURATION:
				// arg1 carries the duration in milliseconds, so the seek bar's units are
				// milliseconds and positions set later compare with it directly.
				progressSeekBar.setMax(msg.arg1);
				durationText.setText(formatTime(msg.arg1));
				break;
			case MSG_DELETE_TIMEOUT:
				// If the device result already arrived, it has reset deleteIdle, so a late timeout
				// shows nothing.
				if (!deleteIdle) {
					progressBar.setVisibility(INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
					deleteIdle = true;
				}
				break;
			case MSG_DELETE_RESULT:
				progressBar.setVisibility(INVISIBLE);
				deleteIdle = true;
				// arg1 is the ret code from the device reply, and 0 is treated as success, which
				// finishes the activity.
				if(msg.arg1 == 0){
					VPaiApplication.showToast(R.string.tip_delete_success);
					finishActivity();
				}else{
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
				break;
			case MSG_HIDE_CONTROLS:
				// Hides only in VR mode. toggleControls(null) fades out the mode and filter panels
				// before the three bars slide out.
				if(vrMode){
					toggleControls(null);
					topBarAnim.startOut();
					bottomBarAnim.startOut();
					controlsAnim.startOut();
				}
				break;
			case MSG_BUFFERING:
				// Only remote media drives the buffering wheel; for local files this message does
				// nothing.
				if (isRemote) {
					// onError sends -1 for an unknown system error. The wheel is reset and hidden,
					// and the reload button appears.
					if(msg.arg1 == -1){
						processedPercent = 0;
						progressWheel.setVisibility(INVISIBLE);
						percentText.setVisibility(INVISIBLE);
						percentText.setText("0%");
						reloadView.setVisibility(VISIBLE);
						VPaiApplication.showToast(R.string.load_err_retry);
						break;
					}
					reloadView.setVisibility(INVISIBLE);
					// Playback position as a percentage of the clip. The +1 keeps a zero max,
					// before the duration is known, from dividing by zero. Example: progress 30000
					// with max 59999 gives 30000*100/60000 = 50.
					int play = progressSeekBar.getProgress() * 100 / (progressSeekBar.getMax() + 1);
					int playSpan = progressSeekBar.getProgress() - lastPlayPosition;
					Log.d(TAG, "-----MSG_BUFFERING---------play:" + play + ", msg.arg1:" + msg.arg1 + ", playSpan: "
							+ playSpan);
					int playSpanAbs = Math.abs(playSpan);
					// Buffering is complete or playback moves normally ahead of the buffer: hide the indicator.
					if (msg.arg1 >= 100 || (playSpanAbs > 0 && playSpanAbs < 2000 && play < msg.arg1 - 8)) {
						// Example: play 50, buffer 70, and the position moved 1000 ms since the
						// last message. Then 50 < 62 and 0 < 1000 < 2000, so the wheel hides. A
						// jump of 2000 ms or more, as after a seek, keeps the wheel shown.
						removeMessages(msg.what);
						processedPercent = 0;
						progressWheel.setVisibility(INVISIBLE);
						percentText.setVisibility(INVISIBLE);
						percentText.setText("");
						lastPlayPosition = progressSeekBar.getProgress();
						break;
					}
					progressWheel.setVisibility(VISIBLE);
					percentText.setVisibility(VISIBLE);

					lastPlayPosition = progressSeekBar.getProgress();
					// if reach 100 buffering completed.
					int progress;
					// At the start the wheel fills as the buffer reaches 8 percent: arg1 4 gives
					// 50. Later it measures how far the buffer leads playback, toward an 8-point
					// lead: play 50 with arg1 54 gives 54+92-50 = 96.
					if (play == 0) {
						progress = 100 * msg.arg1 / 8;
					} else {
						progress = msg.arg1 + 92 - play;
					}
					progress = Math.min(progress, 100);
					Log.d(TAG, "-----MSG_BUFFERING--------- mProcessed:" + processedPercent + " >> progress:" + progress);

					// The shown percentage only goes up. processedPercent is reset to 0 when the
					// wheel hides or a new stream starts.
					if (progress > processedPercent && progress <= 100) {
						if (progress >= 100) {
							percentText.setText("");
						} else {
							percentText.setText(progress + "%");
						}
						processedPercent = progress;
					}
				}
				break;
			}
		}
	};

	/**
	 * Cloud and remote files both stream from file.url; otherwise the local full path becomes a
	 * file Uri. Returns before inflating anything if file is null. currentFile is the caller's
	 * object, and its name and path or url are overwritten in place.
	 */
	public void loadFile(FileInfo file, boolean cloud, boolean remote) {
		if (file == null)
			return;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.vpai_video_view, this);

		// This callback handles results of cloud deletes started through
		// CloudService.startDeleteFile. onDestroy unregisters the receiver.
		deleteHelper.register(this.getContext());
		deleteHelper.setCallback(new DeleteResultReceiver.Callback() {
			@Override
			public void run(Object... objects) {
				// Any other code leaves the progress bar as it is.
				int ret = (Integer) objects[0];

				if (ret == CloudService.DELETE_OK) {
					finishActivity();
					VPaiApplication.showToast(R.string.tip_delete_success);
					DeleteResultReceiver.sendResult(VPaiVideoView.this.getContext(), CloudService.DELETE_OK, currentFile.name);
				} else if (ret == CloudService.DELETE_FAILED) {
					progressBar.setVisibility(INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
			}
		});

		if (cloud) {
			mIntentUri = Uri.parse(file.url);
		} else{
			if (remote) {
				mIntentUri = Uri.parse(file.url);
			} else {
				String url = file.getFullPath();
				mIntentUri = Uri.fromFile(new File(url));
			}
		}

		Log.i(TAG, "mIntentUri = " + mIntentUri);
		if (mIntentUri == null) {
			finishActivity();
			return;
		}
		
		currentFile = file;
		Log.d(TAG,"fileinfo:"+file.toString());
		isCloud = cloud;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		isPanoStereo = false;

		// The Uri's scheme, not the cloud or remote flag, decides isRemote: only a file Uri counts
		// as local.
		if (mIntentUri.getScheme().compareTo("file") == 0) {
			isRemote = false;
			// Removes the scheme prefix to get a filesystem path. The title date is parsed from
			// the file name first and falls back to the modify time.
			String url = mIntentUri.toString().replace("file://", "");
			File videoFile = new File(url);
			localFileName = videoFile.getName();
			dateText = GalleryUtil.name2DateString(videoFile.getName());
			if(dateText == null)
				dateText = dateFormat.format(new Date(file.modifytime));
			
			fileSize = file.lsize;
			currentFile.name = localFileName;
			currentFile.path = url;
		} else {
			isRemote = true;
			fileName = file.name;
			// For streamed media the title falls back to the modify time when it is positive, and
			// otherwise to the raw file name.
			dateText = GalleryUtil.name2DateString(fileName);
			if(dateText == null){
				long t = file.modifytime;
				if(t > 0)
					dateText = dateFormat.format(new Date(t));
				else
					if(fileName != null)
						dateText = fileName;
			}
			
			currentFile.url = mIntentUri.toString();
			currentFile.name = fileName;
		}
		
		// Splits date and time at the space into two lines: the date, a line break, then the time
		// inside a small tag. Text without a space is left as is.
		String[] arr = dateText.split(" ");
		if(arr.length > 1){
			dateText = arr[0] + "<br/><small>" + arr[1] + "</small>";
		}
		
		// Both branches end with the size taken from currentFile.lsize, which the download button
		// later checks against free space.
		fileSize = currentFile.lsize;

		// Order matters. Both players must be looked up before initViews, whose interactive and
		// projection calls use them, and moreMenu exists only after initViews.
		initPlayer();

		initSphericalPlayer();

		initViews();
		
		// The transfer item stays only when stereo transfer is enabled, the file is in the cloud
		// and it is not already 3D.
		if (Config.getInstance().isStereoTransferEnabled()) {
			if (!cloud || currentFile.is3DVideo()) {
				moreMenu.hideTransferItem();
			}
		} else {
			moreMenu.hideTransferItem();
		}

		// Pano stereo playback swaps the spherical view for the stereo player and starts the video
		// at once, toggling VR first when the saved display mode is VR. The spherical path instead
		// starts later, from onPrepareMedia.
		if (isPanoStereo) {
			moreMenu.hideTransferItem();
			rootView.findViewById(R.id.vpai_video_spherical_media_player).setVisibility(View.GONE);
			panoStereoPlayer.setVisibility(View.VISIBLE);
			applyProjectionMode(PROJECTION_PANO_STEREO);
			rootView.findViewById(R.id.vpai_video_id_download).setVisibility(View.GONE);
			int mode = Config.getInstance().getDisplayMode();
			boolean isVr = (mode == DISPLAY_MODE_VR);

			if (mIntentUri != null) {
				if (isVr) {
					panoStereoPlayer.toggleVrMode();
				}
				if(isRemote){
					startVideo(Uri.parse(currentFile.getFullPath()));  
				}else{
					startVideo(Uri.parse(currentFile.path));
				}				
			}
		} else {
			rootView.findViewById(R.id.vpai_video_pano_stereo_player).setVisibility(View.GONE);
			sphericalPlayer.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Plays a community post's video as cloud, streamed media. It builds a fresh FileInfo and a
	 * time-based name in the pattern name2DateString parses, so the title comes from the current
	 * time. The createtime fallback treats the value as seconds and appends three zeros to get
	 * milliseconds.
	 */
	public void loadPost(Post post) {
		if (post == null)
			return;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.vpai_video_view, this);

		deleteHelper.register(this.getContext());
		deleteHelper.setCallback(new DeleteResultReceiver.Callback() {
			@Override
			public void run(Object... objects) {
				int ret = (Integer) objects[0];

				if (ret == CloudService.DELETE_OK) {
					finishActivity();
					VPaiApplication.showToast(R.string.tip_delete_success);
					DeleteResultReceiver.sendResult(VPaiVideoView.this.getContext(), CloudService.DELETE_OK, currentFile.name);
				} else if (ret == CloudService.DELETE_FAILED) {
					progressBar.setVisibility(INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
			}
		});

		// Only the first attachment is played, so post.atts must hold at least one item.
		mIntentUri = Uri.parse(post.atts[0].url);
		Log.i(TAG, "mIntentUri = " + mIntentUri);
		if (mIntentUri == null) {
			finishActivity();
			return;
		}
		
		currentFile = new FileInfo();
		isCloud = true;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		isPanoStereo = false;
		isRemote = true;
		isPostVideo = true;
		Date now = new Date();
		SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		fileName = "V" + nameFormat.format(now) + ".mp4";
		dateText = GalleryUtil.name2DateString(fileName);
		if(dateText == null){
			// Example: createtime 1500 becomes the string 1500000, read as 1,500,000 ms.
			long t = Long.valueOf(post.createtime+"000");
			if(t > 0)
				dateText = dateFormat.format(new Date(t));
			else
				if(fileName != null)
					dateText = fileName;
		}
		
		currentFile.url = mIntentUri.toString();
		currentFile.name = fileName;
		
		String[] arr = dateText.split(" ");
		if(arr.length > 1){
			dateText = arr[0] + "<br/><small>" + arr[1] + "</small>";
		}
		
		// The size comes from the attachment and feeds the free-space check before a download.
		fileSize = post.atts[0].size;

		Log.d(TAG,"fileinfo:"+currentFile.toString());
		initPlayer();

		initSphericalPlayer();

		initViews();
		
		if (isPanoStereo) {
			rootView.findViewById(R.id.vpai_video_spherical_media_player).setVisibility(View.GONE);
			panoStereoPlayer.setVisibility(View.VISIBLE);
			applyProjectionMode(PROJECTION_PANO_STEREO);
			rootView.findViewById(R.id.vpai_video_id_download).setVisibility(View.GONE);
			int mode = Config.getInstance().getDisplayMode();
			boolean isVr = (mode == DISPLAY_MODE_VR);

			if (mIntentUri != null) {
				if (isVr) {
					panoStereoPlayer.toggleVrMode();
				}
				if(isRemote){
					startVideo(Uri.parse(currentFile.getFullPath()));  
				}else{
					startVideo(Uri.parse(currentFile.path));
				}				
			}
		} else {
			rootView.findViewById(R.id.vpai_video_pano_stereo_player).setVisibility(View.GONE);
			sphericalPlayer.setVisibility(View.VISIBLE);
			// Unlike loadFile, a post always resets the projection to perspective.
			applyProjectionMode(PROJECTION_PERSPECTIVE);
		}
	}	
	
	/**
	 * Only deletefiles replies are handled. The ret code is forwarded through handler, so the
	 * progress bar and toast change on the handler's thread.
	 */
	@Override
	public void onMessageResult(String msg) {
		DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(msg);
		if(result != null && result.action.equals("deletefiles")) {
			Log.d(TAG, "onDeleteFileResponse() ret="+result.ret);
			Message m = new Message();
			m.what = MSG_DELETE_RESULT;
			m.arg1 = result.ret;
			handler.sendMessage(m);
		}
	}
	
	/**
	 * Wires the pano stereo player's callbacks to the same seek bar, duration message and progress
	 * loop that the MediaPlayer path uses.
	 */
	private void initPlayer() {
		
		panoStereoPlayer = (PanoStereoVideoPlayer) rootView.findViewById(R.id.vpai_video_pano_stereo_player);
		panoStereoPlayer.setPlayerListener(new PanoStereoVideoPlayer.PlayerListener() {
			@Override
			public void onPrepared(int duration) {
				// A zero or negative duration leaves the seek bar max at the 0 set in initViews.
				if(duration > 0){
					Message m = handler.obtainMessage(MSG_SET_DURATION, duration, 0);
					handler.sendMessage(m);
				}
				scheduleHideControls(6000);
				handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
				prepared = true;
			}
			@Override
			public void onCompletion() {
				endFlag = 1;
				if(prepared){
					int d = progressSeekBar.getMax();
					progressSeekBar.setProgress(d);
					timeText.setText(formatTime(d));
				}
				playButton.setImageResource(R.drawable.btn_play);
				handler.removeMessages(MSG_UPDATE_PROGRESS);
			}
			@Override
			public void onSingleTap() {
				toggleBars();
			}
			@Override
			public void onProgressUpdate(int currentStep) {
				int currentPosition = (int) panoStereoPlayer.getCurrentPosition();
				int duration = (int) panoStereoPlayer.getDuration();            

				// The pano stereo player marks the clip's last 500 ms as the end, as
				// updateProgress does.
				if(duration != 0 && (duration - currentPosition) < 500){
					endFlag = 1;
				}else{
					endFlag = 0;
				}
				
				// Clamps an overrun to the duration, so the time text never shows a time past the
				// end.
				if (duration > 0 && (duration - currentPosition) <= 0) {
					currentPosition = duration;
				}

				timeText.setText(formatTime(currentPosition));
				progressSeekBar.setProgress(currentPosition);
				if (panoStereoPlayer.isPlaying()) {
					playButton.setImageResource(R.drawable.btn_pause);
				} else {
					// Once the stereo player stops, the seek bar is pinned to its max and the
					// once-a-second loop is stopped.
					if(prepared){
						int d = progressSeekBar.getMax();
						progressSeekBar.setProgress(d);
						timeText.setText(formatTime(d));                
					}
					playButton.setImageResource(R.drawable.btn_play);
					handler.removeMessages(MSG_UPDATE_PROGRESS); 
					Log.d(TAG,"updateProgress() play stop");
				}
			}
			@Override
			public void onBufferingUpdate(int currentStep) {
			}
			@Override
			public void onVrModeExit() {
				// Leaving VR from inside the stereo player clears the VR button and saves flat
				// mode, so the next load does not re-enter VR.
				if (displayModeButtons[1].isSelected()) {
					displayModeButtons[1].setSelect(false);
					exitVrMode();
				}
				Config.getInstance().setDisplayMode(DISPLAY_MODE_FLAT);
			}
		});
	}

	/**
	 * Lets the host put its own title and system bars in place of the layout's. It must run after
	 * loadFile or loadPost, because initViews assigns these fields from the layout. The animations
	 * are rebuilt for the new views, and the controls margin is recomputed.
	 */
	public void setBars(View titleView, View systemBarView) {
		titleLayout = titleView;
		systemBar = systemBarView;
		topBarAnim = new BarAnimation(titleLayout, R.anim.bar_top_in, R.anim.bar_top_out);
		bottomBarAnim = new BarAnimation(systemBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
		adjustControlsMargin();
	}
	
	private void adjustControlsMargin(){
		if(controlsBar != null && systemBar != null){
			// Skipped when the bar is the layout's own system bar.
			if(systemBar.getId() != R.id.vpai_video_id_player_system_bar){
				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				int width = windowManager.getDefaultDisplay().getWidth();
				//get systemBar height
				systemBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
				int systemBarHeight = systemBar.getMeasuredHeight();
				float offset = getContext().getResources().getDimension(R.dimen.player_bar_height);
				int margin = (int) (systemBarHeight - offset);
				RelativeLayout.LayoutParams params = (LayoutParams) controlsBar.getLayoutParams();
				params.bottomMargin = margin;
				controlsBar.setLayoutParams(params);	
			}
		}		
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the screen width, so the external bar is measured again.
		adjustControlsMargin();
	}	

	/**
	 * Builds the controls from the inflated layout and sets their first state from Config and the
	 * saved preferences: display mode buttons, interactive mode, projection and the more menu. It
	 * resets the filter type and beauty level to 0 on each load, and enters VR at once when the
	 * saved display mode is VR.
	 */
	private void initViews() {
		setKeepScreenOn(true);
	
		TextView name = (TextView) rootView.findViewById(R.id.vpai_video_file_title);
		name.setText(Html.fromHtml(dateText));
		
		rootView.findViewById(R.id.vpai_video_back_text).setOnClickListener(this);

		titleLayout = rootView.findViewById(R.id.vpai_video_video_title_layout);
		titleLayout.setOnTouchListener(VPaiApplication.consumeTouchListener);
		systemBar = rootView.findViewById(R.id.vpai_video_id_player_system_bar);
		systemBar.setOnTouchListener(VPaiApplication.consumeTouchListener);
		topBarAnim = new BarAnimation(titleLayout, R.anim.bar_top_in, R.anim.bar_top_out);
		bottomBarAnim = new BarAnimation(systemBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);

		modeFadeIn = new FadeAnimation(0, 1);
		modeFadeIn.setDuration(300);
		modeFadeOut = new FadeAnimation(1, 0);
		modeFadeOut.setDuration(300);
		pickerFadeIn = new FadeAnimation(0, 1);
		pickerFadeIn.setDuration(300);
		pickerFadeOut = new FadeAnimation(1, 0);
		pickerFadeOut.setDuration(300);

		modeView = rootView.findViewById(R.id.player_mode_view);

		reloadView = rootView.findViewById(R.id.vpai_video_view_reload);
		reloadView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				VPaiVideoView.this.reloadView.setVisibility(View.INVISIBLE);
				if(isRemote){
					startVideo(Uri.parse(currentFile.getFullPath()));  
				}else{
					startVideo(Uri.parse(currentFile.path));
				}				
			}
		});
		
		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		percentText  = (TextView) findViewById(R.id.percent_tv);
		// Cloud media shows the wheel from the start at 0%; other media wait for a buffering
		// message.
		progressWheel.setVisibility(isCloud ? View.VISIBLE : View.INVISIBLE);
		percentText.setText("0%");
		percentText.setVisibility(isCloud ? View.VISIBLE : View.INVISIBLE);
		
		
		Config.getInstance().setFilterType(0);
		Config.getInstance().setBeautyLevel(0);
		
		pickerBack = rootView.findViewById(R.id.picker_back);

		filterPickView = (FilterPickView) rootView.findViewById(R.id.picker_view);
		filterPickView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		filterAdapter = new FilterAdapter(filterPickView, getContext(),this);
		filterPickView.setAdapter(filterAdapter);
		// Drops item 1 from the filter list, so list positions after it are one less than the
		// filter numbers. onSurfaceTextureAvailable adds the 1 back for any nonzero type.
		filterAdapter.remove(1);
		filterAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// The beauty filter shows its level picker
				if(position + 1 == 3){
					beautyPicker.setVisibility(VISIBLE);
				}else{
					beautyPicker.setVisibility(GONE);
				}
				// The list position, not the original item number, is saved as the filter type.
				// Position 2, the beauty filter, is item 3 before the removal.
				Config.getInstance().setFilterType(position);
				filterAdapter.setSelected(Config.getInstance().getFilterType(), Config.getInstance().getBeautyLevel());
				beautyAdapter.onSelect(Config.getInstance().getBeautyLevel());		
			}
		});
		
		beautyPicker = (RelativeLayout) rootView.findViewById(R.id.beauty_picker);
		beautyGrid = (GridView) rootView.findViewById(R.id.beauty_view);
		beautyAdapter = new BeautyAdapter(getContext());
		beautyGrid.setAdapter(beautyAdapter);
		// Five levels per row. The tapped position is saved directly as the beauty level and shown
		// as selected in both adapters.
		beautyGrid.setNumColumns(5);
		beautyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Config.getInstance().setBeautyLevel(position);
				filterAdapter.setSelected(Config.getInstance().getFilterType(), Config.getInstance().getBeautyLevel());
				beautyAdapter.onSelect(Config.getInstance().getBeautyLevel());			
			}
		});
		
		filterSettingButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_filter_setting);
		filterSettingButton.setOnClickListener(this);
        // Filters are offered only for local files.
        if (isRemote) {
        	filterSettingButton.setVisibility(View.GONE);
		}
		// Post videos hide the title bar completely and keep the system bar invisible.
		if(isPostVideo){
			systemBar.setVisibility(View.INVISIBLE);
			titleLayout.setVisibility(View.GONE);
		}
		
		controlsBar = rootView.findViewById(R.id.vpai_video_video_controls_bar);
		controlsBar.setOnTouchListener(VPaiApplication.consumeTouchListener);
		controlsAnim = new BarAnimation(controlsBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
		
		durationText = (TextView) rootView.findViewById(R.id.vpai_video_video_duration);
		timeText = (TextView) rootView.findViewById(R.id.vpai_video_video_time);
		progressSeekBar = (SeekBar) rootView.findViewById(R.id.vpai_video_player_seekbar);
		progressSeekBar.setOnSeekBarChangeListener(this);
		// Max stays 0 until MSG_SET_DURATION sets the clip length in ms.
		progressSeekBar.setMax(0);
		progressSeekBar.setProgress(0);
		playButton = (ImageView) rootView.findViewById(R.id.vpai_video_video_play);
		playButton.setOnClickListener(this);
		
		downloadButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_download);
		// For local files the download button shows the share icon; onClick routes it to
		// showShareMenu.
		if(!isRemote)
			downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_share));
		downloadButton.setOnClickListener(this);
		deleteButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_delete);
		deleteButton.setOnClickListener(this);
		
		shareButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_share);
		shareButton.setOnClickListener(this);
		
		if(isCloud)
			shareButton.setVisibility(View.VISIBLE);

		downloadProgressBar = (SquareProgressBar) rootView.findViewById(R.id.vpai_video_download_progressbar);
		downloadProgressText = (TextView) rootView.findViewById(R.id.vpai_video_download_progress);

		progressBar = (ProgressBar) rootView.findViewById(R.id.vpai_video_progressbar);

		sharePopup = new SharePopupWindow((Activity) getContext(), this);
		sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				scheduleHideControls(6000);
			}
		});

		playerSettingButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_player_setting);
		playerSettingButton.setOnClickListener(this);

		//whole player mode selection part
		modeView.setVisibility(View.GONE);
		displayModeButtons[0] = (HorizontalImageText) rootView.findViewById(R.id.displaymode_panorama);
		displayModeButtons[0].setOnClickListener(this);

		displayModeButtons[1] = (HorizontalImageText) rootView.findViewById(R.id.displaymode_vr);
		displayModeButtons[1].setOnClickListener(this);
		
		displayModeButtons[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
		displayModeButtons[2].setOnClickListener(this);

		// The panorama button starts selected. The VR and VR180 buttons mirror the saved display
		// mode.
		displayModeButtons[0].setSelect(true);
		int mode = Config.getInstance().getDisplayMode();
		displayModeButtons[1].setSelect(mode == DISPLAY_MODE_VR);
		displayModeButtons[2].setSelect(mode == DISPLAY_MODE_VR180);
		// For a file Config recognizes as VR180, the VR180 button replaces the VR one.
		if(currentFile.path != null){
			if(Config.getInstance().isVr180File(currentFile.path)){
				displayModeButtons[2].setVisibility(View.VISIBLE);
				displayModeButtons[1].setVisibility(View.GONE);
			}
		}		
		
		if (isPanoStereo) {
			displayModeButtons[0].setVisibility(View.GONE);
			rootView.findViewById(R.id.split_line).setVisibility(View.GONE);
			filterSettingButton.setVisibility(View.GONE);
		}

		touchModeView = (HorizontalImageText) rootView.findViewById(R.id.interactivemode_touch);
		touchModeView.setOnClickListener(this);
		motionModeView = (HorizontalImageText) rootView.findViewById(R.id.interactivemode_motion);
		motionModeView.setOnClickListener(this);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean touch = true;
		boolean motion = true;
		// Without a saved value, both touch and motion are on. A saved motion-only value turns
		// touch off.
		int savedMode = pref.getInt("player_interactive_mode", INTERACTIVE_BOTH);
		if (savedMode == INTERACTIVE_TOUCH) {
			touch = true;
			// In VR mode motion stays enabled
			if (mode != DISPLAY_MODE_VR) {
				motion = false;
			}
		} else if (savedMode == INTERACTIVE_MOTION) {
			touch = false;
		}
		
		touchModeView.setSelect(touch);
		motionModeView.setSelect(motion);
		// Also writes the chosen pair back to Config and the preferences, so a touch-only setting
		// loaded while in VR is saved again as both.
		applyInteractiveMode(touch, motion);

		displayModeSwitcher = (DisplayModeSwitcher) rootView.findViewById(R.id.vpai_video_displsy_mode_switcher);
		
		displayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {

			@Override
			public void onDisplayModeSelected(int mode) {
				// Switcher choices 1, 2 and 3 map to perspective, fisheye and little planet.
				// applyProjectionMode then maps these to switcher indexes 0, 1 and 2.
				switch(mode){
				case 1:
					sphericalPlayer.setProjectionMode(PROJECTION_PERSPECTIVE);
					applyProjectionMode(PROJECTION_PERSPECTIVE);
					break;
				case 2:
					sphericalPlayer.setProjectionMode(PROJECTION_FISHEYE);
					applyProjectionMode(PROJECTION_FISHEYE);
					break;
				case 3:
					sphericalPlayer.setProjectionMode(PROJECTION_LITTLEPLANET);
					applyProjectionMode(PROJECTION_LITTLEPLANET);
					break;
				}				
			}
			
		});
		
		displayModeSwitcher.setOtherParentView(displayModeButtons[0]);
		// Restores the saved projection. The pano stereo code or an unknown code leaves the button
		// unchanged but is still saved.
		applyProjectionMode(Config.getInstance().getProjectionMode());

		functionButton = (ImageView) rootView.findViewById(R.id.vpai_video_function);
		functionButton.setOnClickListener(this);

		// Only the VR display mode enters VR here, not VR180.
		if (mode == DISPLAY_MODE_VR) {
			enterVrMode();
		}

		// moreMenu is created only here, so nothing earlier in initViews may use it.
		moreMenu = new FunctionPopupWindow((Activity) getContext(), false);
		moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				scheduleHideControls(6000);
			}
		});
		moreMenu.initItems();
		
		// The transfer label is the only record of which way the next convertPanoMode goes.
		if(currentFile.path != null){
			if(Config.getInstance().isVr180File(currentFile.path) && Config.getInstance().isVr180Enabled()){
				moreMenu.setTransferText(getContext().getString(R.string.threeD_to_pano));
			}else{
				moreMenu.setTransferText(getContext().getString(R.string.pano_to_3d));
			}				
		}
		
		if(Config.getInstance().isVr180Enabled() && !isRemote)
			moreMenu.showVr180Item();
		
		moreMenu.setFunctionListener(new FunctionPopupWindow.FunctionListener() {
			@Override
			public void deleteFun() {}
			@Override
			public void cutFunc() {
				// Toggles playback, hides the controls at once and captures. captureFinished
				// toggles playback again afterwards.
				togglePlayback();
				scheduleHideControls(0);
				captureScreenshot();
			}
			
			@Override
			public void transferFun() {
				moreMenu.dismiss();
				// Stereo transfer needs the video in the cloud, because the request sends its url.
				if(Config.getInstance().isStereoTransferEnabled()){
					if(isCloud){
						progressWheel.setVisibility(VISIBLE);
						uploadForStereo();
					}else{
						VPaiApplication.showToast(R.string.upload_first);
					}
				}else{
					VPaiApplication.showToast(R.string.can_not_transfer);
				}
			}
			
			@Override
			public void vr180() {
				convertPanoMode();
			}
			@Override
			public void downloadFun() {
			}
			@Override
			public void reportFun() {
			}
		});		
	}

	/**
	 * Switches a local file between panorama and VR180 by renaming it on disk and flipping the
	 * menu label. Example: clip.mp4 becomes clip_V3D.mp4, and the reverse cuts the 8-character
	 * suffix back to clip.mp4. It then updates the VR buttons, the display mode, mIntentUri and
	 * Config.
	 */
	private void convertPanoMode(){
		moreMenu.dismiss();
		// Drops to touch only first; the VR180 branch below turns motion back on.
		applyInteractiveMode(true, false);
		String transferText = moreMenu.getTransferText();
		File original = new File(currentFile.path);
		
		int mode = Config.getInstance().getProjectionMode();
		int displayMode = DISPLAY_MODE_FLAT;
		if(transferText.equals(getContext().getString(R.string.pano_to_3d))){
			moreMenu.setTransferText(getContext().getString(R.string.threeD_to_pano));
			currentFile.path = currentFile.path.substring(0, currentFile.path.length()-4)+"_V3D.mp4";				
			if(localFileName != null)
				localFileName = localFileName.substring(0, localFileName.length()-4)+"_V3D.mp4";
			
			displayModeButtons[1].setVisibility(View.GONE);
			displayModeButtons[2].setVisibility(View.VISIBLE);
			// If VR180 was already selected, it is cleared and VR is left. Otherwise VR180 is
			// selected, motion is enabled, the projection is reset to perspective and VR is
			// entered.
			if (displayModeButtons[2].isSelected()) {
				displayModeButtons[2].setSelect(false);
				exitVrMode();
			} else {
				displayMode = DISPLAY_MODE_VR180;
				displayModeButtons[2].setSelect(true);
				displayModeButtons[1].setSelect(false);
				motionModeView.setSelect(true);
				applyInteractiveMode(touchModeView.isSelected(), true);				

				sphericalPlayer.setProjectionMode(PROJECTION_PERSPECTIVE);
				applyProjectionMode(PROJECTION_PERSPECTIVE);				
				if (!vrMode) {
					enterVrMode();
				}
			}
		}else{
			moreMenu.setTransferText(getContext().getString(R.string.pano_to_3d));
			currentFile.path = currentFile.path.substring(0, currentFile.path.length()-8)+".mp4";
			if(localFileName != null)
				localFileName = localFileName.substring(0, localFileName.length()-8)+".mp4";
			
			displayModeButtons[1].setVisibility(View.VISIBLE);
			displayModeButtons[2].setVisibility(View.GONE);
			if (displayModeButtons[1].isSelected()) {
				displayModeButtons[1].setSelect(false);
				exitVrMode();
			} else {
				displayMode = mode;
			}
		}
		
		mIntentUri = Uri.parse("file://"+currentFile.path);
		sphericalPlayer.setDisplayMode(displayMode);    
		Config.getInstance().setDisplayMode(displayMode);
		
		File converted = new File(currentFile.path);
		// original was built before the path fields changed, so it names the old file and
		// converted names the new one.
		if(original.exists())
			original.renameTo(converted);
		
    	VPaiApplication.showToast(R.string.transferred_pano_3D);	
	}
	
	/**
	 * Asks the cloud to build a stereo version of the current cloud video from its url and
	 * thumbnail url. The account id is prefixed by login kind with WX:, FB: or LI:; other kinds
	 * send it bare, and a null id only logs and returns.
	 */
	private void uploadForStereo(){	
		CloudConfig.LoginUser user = CloudConfig.curUser();
        
		String uuid = user.unionid;
		if(uuid == null){
			Log.e(TAG, "invalid user uuid: " + uuid);
			return;
		}
		
		if(user.isWXLogin()){
			uuid = "WX:" + user.unionid;			
		}else if(user.isFBLogin()){
			uuid = "FB:" + user.unionid;
		}else if (user.isLINELogin()) {
			uuid = "LI:" + user.unionid;
		}
		
		
		StereoProcessReq req = new StereoProcessReq();		
		req.uuid = uuid;        
		req.videoUrl = currentFile.url;
		req.thumbUrl = currentFile.thumbnailUrl;
		
		Log.d(TAG,"StereoProcessReq: uuid: " + req.uuid + ", videoUrl: " + req.videoUrl + ", thumbUrl: " + req.thumbUrl);
		CloudStorageManager.getInstance().startStereoProcess(req, new CloudStorageManager.StereoProcessCallback() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "startStereoProcess onSuccess");
				// A one-second timer with 500 ms ticks hides the wheel and shows the toast from
				// its tick callback rather than directly in onSuccess.
				new CountDownTimer(1000, 500) {
					
					@Override
					public void onTick(long millisUntilFinished) {						
						progressWheel.setVisibility(GONE);
						VPaiApplication.showToast(R.string.transferring);
					}
					
					@Override
					public void onFinish() {
						
					}
				}.start();			
			}

			@Override
			public void onFailure(int errcode) {
				progressWheel.setVisibility(GONE);
				// 1001: server busy
				if(errcode == 1001)
					VPaiApplication.showToast(R.string.err_server_busy);
				else
					VPaiApplication.showToast(R.string.transfer_failed);
				Log.d(TAG, "startStereoProcess onFailure");
				
			}
			
		});
	}		
	
	/**
	 * vrPlayer's MediaPlayer decodes into a surface handed out by the spherical player. Playback
	 * therefore starts only in onPrepareMedia, once that surface exists. The texture listener
	 * pushes the saved interactive, filter, projection and display settings each time the texture
	 * becomes available.
	 */
	private void initSphericalPlayer() {

		vrPlayer = new VrMediaPlayer();
		vrPlayer.setPreparedListener(this);

		sphericalPlayer = (SphericalMediaPlayer) rootView.findViewById(R.id.vpai_video_spherical_media_player);
		sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				Log.d(TAG, "onSurfaceTextureSizeChanged()");
				sphericalPlayer.updatePending(width, height);
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				sphericalPlayer.releaseResources();
				// Returning false tells TextureView that the SurfaceTexture is not released
				// automatically and must be released by the listener's side.
				return false;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {				
				sphericalPlayer.surfaceAvailable(surface, width, height, 0);
				sphericalPlayer.setInteractiveMode(Config.getInstance().getInteractiveMode());
				int videoMode = Config.getInstance().getFilterType();
				// Undoes the list offset from initViews: saved type 2 becomes video mode 3, while
				// 0 stays 0.
				if(videoMode != 0) videoMode++;
				sphericalPlayer.setVideoMode(videoMode, Config.getInstance().getBeautyLevel());
				sphericalPlayer.setProjectionMode(Config.getInstance().getProjectionMode());
				sphericalPlayer.setDisplayMode(Config.getInstance().getDisplayMode());
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});

		sphericalPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
			@Override
			public void onPrepareMedia() {
				// The surface is attached here before startVideo, and startVideo attaches it again
				// after prepare.
				videoSurface = sphericalPlayer.getVideoDecodeSurface();
				vrPlayer.setSurface(videoSurface);
				if (mIntentUri != null) {
					startVideo(mIntentUri);
				}
			}
		});
		sphericalPlayer.setOnGestureListener(this);
		sphericalPlayer.setProjectionMode(Config.getInstance().getProjectionMode());
	}

	/**
	 * Updates the panorama button's icons and label and the switcher index for the three
	 * single-view projections, then saves any mode, including pano stereo, to Config.
	 */
	private void applyProjectionMode(int mode) {
		if (mode == PROJECTION_PERSPECTIVE) {
			displayModeButtons[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
			displayModeSwitcher.setCurrentMode(0);
		} else if (mode == PROJECTION_FISHEYE) {
			displayModeButtons[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing, R.string.str_crystalball);
			displayModeSwitcher.setCurrentMode(1);
		} else if (mode == PROJECTION_LITTLEPLANET) {
			displayModeButtons[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
			displayModeSwitcher.setCurrentMode(2);
		}
		Config.getInstance().setProjectionMode(mode);
	}

	/**
	 * Turns the two toggles into one mode, applies it to whichever player is active and saves it.
	 * If both are false, nothing is applied and the previous Config value is saved again; the
	 * click handlers never let both go off.
	 */
	private void applyInteractiveMode(boolean touchChecked, boolean motionChecked) {
		if (touchChecked && motionChecked) {
			Config.getInstance().setInteractiveMode(INTERACTIVE_BOTH);
			if(isPanoStereo){
				panoStereoPlayer.setTouchTrackingEnabled(true);
				panoStereoPlayer.setPureTouchTracking(false);
			}else{
				sphericalPlayer.setInteractiveMode(INTERACTIVE_BOTH);
			}
		} else if (touchChecked) {
			Config.getInstance().setInteractiveMode(INTERACTIVE_TOUCH);
			if(isPanoStereo){
				panoStereoPlayer.setTouchTrackingEnabled(true);
				panoStereoPlayer.setPureTouchTracking(true);
			}else{
				sphericalPlayer.setInteractiveMode(INTERACTIVE_TOUCH);
			}
		} else if (motionChecked) {
			Config.getInstance().setInteractiveMode(INTERACTIVE_MOTION);
			if(isPanoStereo){
				panoStereoPlayer.setTouchTrackingEnabled(false);
				panoStereoPlayer.setPureTouchTracking(false);
			}else{
				sphericalPlayer.setInteractiveMode(INTERACTIVE_MOTION);
			}
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("player_interactive_mode", Config.getInstance().getInteractiveMode());
		// commit writes the preference synchronously.
		editor.commit();
	}

	/**
	 * Pano stereo plays the Uri directly. Otherwise the MediaPlayer is opened and prepared, and
	 * its listeners are attached afterwards. For remote media a buffering message with 0 is posted
	 * first, so the wheel shows 0%.
	 */
	public void startVideo(Uri mediaUri) {
		if (mediaUri != null) {
			Log.d(TAG, "VideoView startVideo url = " + mediaUri.toString());
			if(isPanoStereo){
				panoStereoPlayer.play(mediaUri);
			}else{
				Log.d(TAG, "... openRemoteFile>> Buffering ()... " + mediaUri);
				
				vrPlayer.openRemoteFile(mediaUri.toString());
				// Resets the shown percentage so the wheel counts up from zero for the new stream.
				processedPercent = 0;  
				if(isRemote){
					if(!Util.isNetworkAvailable(getContext()))
						VPaiApplication.showToast(R.string.error_network_not_available);
					handler.sendMessage(handler.obtainMessage(MSG_BUFFERING, 0, 0));
				}
				vrPlayer.prepare();
				// onPrepared arrives through the prepared listener set on vrPlayer in
				// initSphericalPlayer; only buffering, error and size listeners are added here.
				vrPlayer.getPlayer().setOnBufferingUpdateListener(this);
				vrPlayer.getPlayer().setOnErrorListener(this);
				vrPlayer.getPlayer().setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
						Log.d(TAG, "onVideoSizeChanged() width=" + width + ", height=" + height);
						sphericalPlayer.setVideoSize(width, height);
					}
				});

				if (videoSurface != null) {
					vrPlayer.setSurface(videoSurface);
				}
				
			}					
		}
	}
	
	/**
	 * Cycles perspective, little planet, fisheye, then back to perspective. Any other code goes to
	 * perspective.
	 */
	private void resetProjection() {
		int mode;
		int current = Config.getInstance().getProjectionMode();
		if (current == PROJECTION_PERSPECTIVE)
			mode = PROJECTION_LITTLEPLANET;
		else if (current == PROJECTION_LITTLEPLANET)
			mode = PROJECTION_FISHEYE;
		else
			mode = PROJECTION_PERSPECTIVE;

		sphericalPlayer.setProjectionMode(mode);
		applyProjectionMode(mode);
	}

	/**
	 * One handler for every button, including the share popup's items, since SharePopupWindow was
	 * given this view as its listener.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.displaymode_panorama:
			// Projection is locked while VR180 is selected, because VR180 forces perspective.
			if (!displayModeButtons[2].isSelected()) {
				if(Features.modeSwitcherEnabled){
					displayModeButtons[0].setVisibility(View.INVISIBLE);
					displayModeSwitcher.showSwitcher();
				}else{
					resetProjection();
				}				
			}
			break;
		case R.id.displaymode_vr: {
			int vrmode = DISPLAY_MODE_FLAT;
			if (displayModeButtons[1].isSelected()) {
				displayModeButtons[1].setSelect(false);
				vrmode = DISPLAY_MODE_FLAT;
				exitVrMode();
			} else {
				vrmode = DISPLAY_MODE_VR;
				displayModeButtons[1].setSelect(true);
				displayModeButtons[2].setSelect(false);
				motionModeView.setSelect(true);
				applyInteractiveMode(touchModeView.isSelected(), true);				
				if (!vrMode) {
					enterVrMode();
				}
			}

			// The stereo player keeps its own VR state, so it is toggled rather than set.
			if(isPanoStereo){
				panoStereoPlayer.toggleVrMode();
			}else{
				sphericalPlayer.setDisplayMode(vrmode);
			}				

			Config.getInstance().setDisplayMode(vrmode);
		}
			break;
		case R.id.displaymode_vr180: {
			int vr180mode = DISPLAY_MODE_FLAT;
			if (displayModeButtons[2].isSelected()) {
				displayModeButtons[2].setSelect(false);
				vr180mode = DISPLAY_MODE_FLAT;
				exitVrMode();
			} else {
				vr180mode = DISPLAY_MODE_VR180;
				displayModeButtons[2].setSelect(true);
				displayModeButtons[1].setSelect(false);
				motionModeView.setSelect(true);
				applyInteractiveMode(touchModeView.isSelected(), true);

				sphericalPlayer.setProjectionMode(PROJECTION_PERSPECTIVE);
				applyProjectionMode(PROJECTION_PERSPECTIVE);				
				if (!vrMode) {
					enterVrMode();
				}
			}

			if(isPanoStereo){
				panoStereoPlayer.toggleVrMode();
			}else{
				sphericalPlayer.setDisplayMode(vr180mode);
			}

			Config.getInstance().setDisplayMode(vr180mode);
		}
			break;
		case R.id.interactivemode_touch:
			// Touch cannot be turned off while motion is off, so at least one mode stays on.
			if (touchModeView.isSelected() && !motionModeView.isSelected()) {
				break;
			}
			touchModeView.setSelect(!touchModeView.isSelected());
			applyInteractiveMode(touchModeView.isSelected(), motionModeView.isSelected());
			break;
		case R.id.interactivemode_motion:
			toggleMotionMode();
			break;
		// Each target passes a numeric share type to EditVideoActivity as share_type; type 4 goes
		// to the generic share instead.
		case R.id.share_to_facebook:
			if(!Util.isNetworkAvailable(getContext())){
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			shareTo(1);
			break;
		case R.id.share_to_youtube:
			if(!Util.isNetworkAvailable(getContext())){
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			shareTo(2);
			break;
		case R.id.share_to_weixin:
			if(!Util.isNetworkAvailable(getContext())){
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}

			CloudConfig.LoginUser user = CloudConfig.curUser();
			// These two targets also need a cloud login.
			if (user == null || !user.isCloudLogin()) {
				VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
				break;
			}
			shareTo(5);
			break;
		case R.id.share_to_vpaicloud:
			if(!Util.isNetworkAvailable(getContext())){
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			CloudConfig.LoginUser user2 = CloudConfig.curUser();
			if (user2 == null || !user2.isCloudLogin()) {
				VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
				break;
			}
			shareTo(3);
			break;
		case R.id.share_to_others:
			shareTo(4);
			break;
		case R.id.vpai_video_function: {
			if (!isAnimating()) {
				moreMenu.showAsDropDown(titleLayout, 0, 0, Gravity.RIGHT);
				scheduleHideControls(0);
			}
		}
			break;
		case R.id.vpai_video_back_text:
			if (vrMode) {
				exitVrMode();
			} else {
				finishActivity();
			}
			break;
		case R.id.vpai_video_video_play:
			if (!isAnimating()) {
				togglePlayback();
				scheduleHideControls(6000);
			}
			break;
		case R.id.vpai_video_id_share:
			if(isCloud){
				if(activity != null){
					if(!Util.isNetworkAvailable(activity)){
						VPaiApplication.showToast(R.string.error_network_not_available);
						break;
					}				
					ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
					infos.add(currentFile);
					SocialShareUtil.instance().share2VPaiActivity(activity, infos, true);
				}
			}
			break;
		case R.id.vpai_video_id_download:
			if (!isAnimating()) {
				if (isRemote) {
					pausePlayback();
					long availSize = Util.getAvailableSpace(Config.mediaRootPath);
					// Keeps a 300 MB reserve. With 1,000,000,000 bytes free, any file over
					// 700,000,000 bytes is refused.
					if(fileSize > availSize - (300 * 1000000)){
						VPaiApplication.showToast(R.string.download_low_storage);
						break;
					}
					
					downloadFile();
				} else {
					// Local files open the share menu instead.
					showShareMenu(mIntentUri.toString());
				}
			}
			break;
		case R.id.vpai_video_id_player_setting:
			if (!isAnimating()) {
				toggleControls(modeView);
			}
			break;
		case R.id.vpai_video_id_filter_setting:
			if (!isAnimating()) {
				toggleControls(pickerBack);
			}
			break;
		case R.id.vpai_video_id_delete:
			if (!isAnimating()) {
				showDeleteDialog();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Forces touch-only mode during the capture and restores the toggle states saved here when it
	 * finishes, toggling playback back at the same time.
	 */
	private void captureScreenshot(){
		final boolean touch = touchModeView.isSelected();
		final boolean motion = motionModeView.isSelected();
		applyInteractiveMode(true, false);
		moreMenu.dismiss();
		
		CaptureImage cap = new CaptureImage((Activity)VPaiVideoView.this.getContext(), new CaptureImage.ICaptureListener() {
			
			@Override
			public void onCapturing() {
			}

			@Override
			public void captureFinished() {				
				VPaiVideoView.this.togglePlayback();
				VPaiVideoView.this.scheduleHideControls(6000);
				applyInteractiveMode(touch, motion);				
			}

			@Override
			public void captureError() {
				
			}				
		});
		
		cap.capture(sphericalPlayer);
	}

	// Returns true when the motion mode was left unchanged.
	private boolean toggleMotionMode() {
		boolean unchanged = true;
		// Motion stays on when it is the only mode left, or while the spherical player is in VR.
		if ((motionModeView.isSelected() && !touchModeView.isSelected())
				|| (motionModeView.isSelected() && sphericalPlayer.getDisplayMode() == DISPLAY_MODE_VR)) {

		} else {
			unchanged = false;
			motionModeView.setSelect(!motionModeView.isSelected());
			applyInteractiveMode(touchModeView.isSelected(), motionModeView.isSelected());
		}
		return unchanged;
	}

	/**
	 * Shares the local copy located by FileInfo.getFullPath from the file name. Type 4 goes to the
	 * generic share; other types open EditVideoActivity with the FileInfo, the file Uri and
	 * share_type.
	 */
	private void shareTo(int type){
	        FileInfo out = new FileInfo();
    		out.fileType = 2;
    		out.name = localFileName;
    		out.lsize = fileSize;
    		File file = new File(out.getFullPath());
    		
    		if(type == 4){
    			SocialShareUtil.instance().shareVideo2Others((Activity) getContext(), Uri.fromFile(file));    			
    		}else{
    			Intent intent = new Intent(getContext(), EditVideoActivity.class);
    			intent.putExtra("FileInfo", out);
        		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        		intent.putExtra("share_type", type);
        		getContext().startActivity(intent);
    		}
    		
    		sharePopup.dismiss();
	}
	
	/**
	 * Acts only while playing. Near the end (endFlag 1) it rewinds to 0 and restarts the progress
	 * loop instead of pausing.
	 */
	private void pausePlayback() {
		MediaPlayer mp = vrPlayer.getPlayer();
		if (mp != null && mp.isPlaying()) {
			if(endFlag == 1){
				mp.seekTo(0);
				endFlag = 0;
				handler.removeMessages(MSG_UPDATE_PROGRESS);
				handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}else{
				vrPlayer.onPause();
				updatePlayButton();
				handler.removeMessages(MSG_UPDATE_PROGRESS);
			}
		}
	}

	/**
	 * Pano stereo pauses if playing, and otherwise starts the file again. The MediaPlayer path
	 * follows pausePlayback's rewind rule near the end, pauses otherwise, and resumes when not
	 * playing.
	 */
	public void togglePlayback() {
		if(isPanoStereo){
			if(panoStereoPlayer.isPlaying()){
				panoStereoPlayer.pause();
				updatePlayButton();
			}else{
				if(isRemote){
					startVideo(Uri.parse(currentFile.getFullPath()));
				}else{
					startVideo(Uri.parse(currentFile.path));
				}				
			}
		}else{
			MediaPlayer mp = vrPlayer.getPlayer();
			if (mp != null && vrPlayer.isPlaying()) {
				if(endFlag == 1){                
					mp.seekTo(0);
					endFlag = 0;
					handler.removeMessages(MSG_UPDATE_PROGRESS);
					handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				}else{
					vrPlayer.onPause();
					updatePlayButton();
					handler.removeMessages(MSG_UPDATE_PROGRESS);
				}
			} else {
				vrPlayer.onResume();
				updatePlayButton();
				// A player that did not start (still preparing, or failed) is looked at again on the
				// next tick, not at once.
				handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, vrPlayer.isPlaying() ? 0 : 1000);
			}
		}
	}

	/**
	 * Cancels the bar animations, restores the activity's orientation and shows all three bars. If
	 * a VR button was selected, it clears both and saves flat mode on the player and in Config.
	 */
	public void exitVrMode() {
		topBarAnim.cancel();
		bottomBarAnim.cancel();
		// Must run while vrMode is still true, because scheduleHideControls only clears the
		// pending hide in VR mode.
		scheduleHideControls(0);
		vrMode = false;
		orientation.exitVR();
		if (activity != null) {
			Config.getInstance().restoreOrientation(activity);
		}
		toggleControls(null);
		titleLayout.setVisibility(View.VISIBLE);
		systemBar.setVisibility(View.VISIBLE);
		controlsBar.setVisibility(View.VISIBLE);
		
		
		if (displayModeButtons[1].isSelected() || displayModeButtons[2].isSelected()) {
			displayModeButtons[1].setSelect(false);
			displayModeButtons[2].setSelect(false);
			sphericalPlayer.setDisplayMode(DISPLAY_MODE_FLAT);
			Config.getInstance().setDisplayMode(DISPLAY_MODE_FLAT);
		}
	}

	/**
	 * Locks to sensor landscape, closes any open panel and hides the bars after 3 seconds.
	 */
	private void enterVrMode() {
		vrMode = true;
		orientation.enterVR();
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		toggleControls(null);
		scheduleHideControls(3000);
	}

	/**
	 * Acts only in VR. Each call replaces any pending hide, and 0 cancels without scheduling a new
	 * one.
	 */
	private void scheduleHideControls(int millis) {
		if (vrMode) {
			handler.removeMessages(MSG_HIDE_CONTROLS);
			if (millis > 0) {
				handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, millis);
			}
		}
	}

	/**
	 * With modeView or pickerBack, toggles that panel and hides the other. It returns false only
	 * when a panel was just opened, and then cancels the auto-hide so the panel stays. With null,
	 * it closes both and returns whether either was open.
	 */
	private boolean toggleControls(View menu) {
		boolean busy = true;
		int delay = 6000;
		if (menu == modeView) {
			if (modeView.getVisibility() == View.VISIBLE) {
				animateModeView(View.INVISIBLE);
			} else {
				animatePicker(View.INVISIBLE);
				animateModeView(View.VISIBLE);
				busy = false;
			}
			scheduleHideControls(busy ? delay : 0);

		} else if (menu == pickerBack) {
			if (pickerBack.getVisibility() == View.VISIBLE) {
				animatePicker(View.INVISIBLE);
			} else {
				animateModeView(View.INVISIBLE);
				animatePicker(View.VISIBLE);
				busy = false;
			}

			scheduleHideControls(busy ? delay : 0);
		} else {
			busy = (modeView.getVisibility() == View.VISIBLE || pickerBack.getVisibility() == View.VISIBLE);
			scheduleHideControls(delay);
			animateModeView(View.INVISIBLE);
			animatePicker(View.INVISIBLE);
		}
		return busy;
	}

	private void animateModeView(int visibility) {
		if (visibility == View.VISIBLE) {
			modeFadeIn.start(modeView);
		} else {
			// Closing the mode panel also closes the switcher popup that may be open inside it.
			displayModeSwitcher.closePopup();
			modeFadeOut.start(modeView);
		}
	}

	private void animatePicker(int visibility) {
		if (visibility == View.VISIBLE) {
			pickerFadeIn.start(pickerBack);
			// For local files the function button hides behind the filter panel, and it reappears
			// whenever the panel closes.
			if(!isRemote)
				functionButton.setVisibility(View.INVISIBLE);
		} else {
			pickerFadeOut.start(pickerBack);
			functionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True while a panel or the more menu is open; toggleBars then leaves the bars as they are.
	 */
	public boolean getAnimDisabled() {
		return modeView.getVisibility() == View.VISIBLE || pickerBack.getVisibility() == View.VISIBLE
				|| moreMenu.isShowing();
	}

	/**
	 * Click handlers ignore taps while any of these animations is running.
	 */
	public boolean isAnimating() {
		return (topBarAnim.bAnimating() || bottomBarAnim.bAnimating() || pickerFadeIn.bAnimating()
				|| modeFadeIn.bAnimating() || pickerFadeOut.bAnimating() || modeFadeOut.bAnimating() || controlsAnim.bAnimating());
	}

	/**
	 * Clears queued buffering messages, posts the duration and starts the progress loop after 1 s.
	 * It sets prepared so that later buffering updates reach the handler.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "... onPrepared >> Buffering (100)...");
		handler.removeMessages(MSG_BUFFERING);
		
		if(vrPlayer != null){
			int d = vrPlayer.getPlayer().getDuration();
			Log.d(TAG, "---onPrepared()->getDuration() duration=" + d);
			if(d > 0){
				Message m = handler.obtainMessage(MSG_SET_DURATION, d, 0);
				handler.sendMessage(m);
			}
			scheduleHideControls(6000);
			handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
			prepared = true;
		}
	}

	/**
	 * Gesture callback reporting that the spherical player changed projection itself. The mode is
	 * saved and forwarded as 0, 1 or 2, or -1 for others. setProjectModeChangeListener must have
	 * been called first.
	 */
	@Override
	public void onProjectModeChange(int mode) {
		applyProjectionMode(mode);
		Log.d(TAG,"onProjectModeChange: " + mode);
		if(displayModeSwitcher != null){
			displayModeSwitcher.closePopup();
		}
		
        if (mode == PROJECTION_PERSPECTIVE) {
            projectModeListener.showSphericalMediaPlayerMode(0);
        } else if (mode == PROJECTION_LITTLEPLANET) {
            projectModeListener.showSphericalMediaPlayerMode(1);
        } else if (mode == PROJECTION_FISHEYE) {
            projectModeListener.showSphericalMediaPlayerMode(2);
        } else {
            projectModeListener.showSphericalMediaPlayerMode(-1);
        }	
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {		
		Log.d(TAG, "... Buffering ("+percent+")..."+prepared);
		// Updates that arrive before onPrepared are dropped.
		if (prepared) {
			Message m = handler.obtainMessage(MSG_BUFFERING, percent, 0);
			handler.sendMessage(m);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "... Buffering onError ("+what+")..."+extra);
		 // Only the unknown/system error pair shows the reload button. Returning false means the
		 // error is not handled here, so MediaPlayer goes on to call its completion listener.
		 if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
			 handler.removeMessages(MSG_BUFFERING);
			 handler.sendMessage(handler.obtainMessage(MSG_BUFFERING, -1, what));
		 }
		 
		return false;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void setProjectModeChangeListener(VPaiPhotoView.ProjectModeChangeListener listener) {
		this.projectModeListener = listener;
	}

	/**
	 * A single tap on the spherical player shows or hides the bars, like the stereo player's
	 * onSingleTap.
	 */
	@Override
	public void onClick(MotionEvent event) {
		toggleBars();
	}

	/**
	 * A tap first closes any open panel; only a tap with nothing open and no popup toggles the
	 * three bars together.
	 */
	private void toggleBars() {
		if (!toggleControls(null) && !getAnimDisabled()) {
			topBarAnim.startToggle();
			bottomBarAnim.startToggle();
			controlsAnim.startToggle();
		}
	}

	/**
	 * Resumes the player and starts the progress loop at once. Orientation tracking resumes only
	 * outside VR.
	 */
	public void onResume(){
		Log.d(TAG, "onResume()");
		if(!vrMode)
			orientation.onResume();
		if(vrPlayer != null){
			vrPlayer.onResume();
			updatePlayButton();
			handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);  
		}		
	}

	/**
	 * Same rule as pausePlayback, with orientation tracking paused first.
	 */
	public void onPause(){
		Log.d(TAG, "onPause()");
		orientation.onPause();
		MediaPlayer mp = vrPlayer.getPlayer();
		if (mp != null && mp.isPlaying()) {
			Log.d(TAG, "onPause() playing to pause");
			if(endFlag == 1){                
				mp.seekTo(0);
				endFlag = 0;
				handler.removeMessages(MSG_UPDATE_PROGRESS);
				handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}else{
				vrPlayer.onPause();
				updatePlayButton();
				handler.removeMessages(MSG_UPDATE_PROGRESS);
			}
		}		
	}
	
	/**
	 * Drops every pending handler message first, so no delayed tick touches a released player.
	 */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		orientation.onDestroy();
		deleteHelper.unregister(this.getContext());
		vrPlayer.onDestroy();
		sphericalPlayer.onDestroy();
		panoStereoPlayer.release();
	}

	/**
	 * Near the end (endFlag 1) the play icon shows even while the player still reports playing.
	 */
	private void updatePlayButton() {
		if(isPanoStereo){
			if(panoStereoPlayer.isPaused()){
				playButton.setImageResource(R.drawable.btn_play);
			}else{
				playButton.setImageResource(R.drawable.btn_pause);
			}
		}else{
			if (vrPlayer.getPlayer() != null && vrPlayer.isPlaying()) {
				if(endFlag == 0){
					playButton.setImageResource(R.drawable.btn_pause);
				}else{
					playButton.setImageResource(R.drawable.btn_play);
				}
			} else {
				playButton.setImageResource(R.drawable.btn_play);
			}
		}
	}

	/**
	 * The constructors build nothing; loadFile or loadPost creates the content.
	 */
	public VPaiVideoView(Context context) {
		super(context);
	}

	public VPaiVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VPaiVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Milliseconds to minutes and seconds, with hours only when nonzero: 59000 gives 00:59, and
	 * 3725000 gives 1:02:05.
	 */
	private String formatTime(long time) {
		int second = (int) time / 1000;
		int secondPart = second % 60;
		int minutePart = (second / 60) % 60;
		int hourPart = second / 3600;

		if (hourPart > 0) {
			return String.format("%d:%02d:%02d", hourPart, minutePart, secondPart);
		} else {
			return String.format("%02d:%02d", minutePart, secondPart);
		}
	}

	/**
	 * Body of the once-a-second loop for the MediaPlayer path. It marks the end and clamps the
	 * position as the stereo path does, then moves the seek bar. When the player is not playing,
	 * it pins the bar to its max, calls onResume unless at the end, stops the loop and calls
	 * togglePlayback unless an animation is running.
	 */
	private void updateProgress() {
		if (vrPlayer.getPlayer() != null) {
			int currentPosition = vrPlayer.getCurrentPosition();        
			int duration = vrPlayer.getDuration();
			
			// Only clips longer than 500 ms can be marked ended. Example: duration 60000 and
			// position 59600 give 400 < 500, so endFlag becomes 1.
			if(duration != 0 && duration > 500 && (duration - currentPosition) < 500){
				endFlag = 1;
			}else{
				endFlag = 0;
			}
			
			
			if (duration > 0 && (duration - currentPosition) <= 0) {
				currentPosition = duration;
			}

			timeText.setText(formatTime(currentPosition));
			progressSeekBar.setProgress(currentPosition);
			if (vrPlayer.isPlaying()) {
				playButton.setImageResource(R.drawable.btn_pause);
			} else {
				if(prepared){
					int d = progressSeekBar.getMax();
					progressSeekBar.setProgress(d);
					timeText.setText(formatTime(d));
					if(endFlag == 0)
						vrPlayer.onResume();
				}
				playButton.setImageResource(R.drawable.btn_play);
				handler.removeMessages(MSG_UPDATE_PROGRESS); 
				Log.d(TAG,"updateProgress() play stop");
				if (!isAnimating()) {
					togglePlayback();
					scheduleHideControls(6000);
				} 
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Pauses playback and the progress loop while dragging, so ticks do not move the thumb under
	 * the finger.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(isPanoStereo){
			panoStereoPlayer.startSeeking();
		}else{
			vrPlayer.onPause();
		}
		handler.removeMessages(MSG_UPDATE_PROGRESS);
		vrPlayer.onPause();
		updatePlayButton();
	}

	/**
	 * Seeks to the dragged position in ms and resumes. The loop restarts after 500 ms, and for
	 * prepared remote media a buffering check also follows after 500 ms, so the wheel can show for
	 * the new position.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int currentPosition = seekBar.getProgress();
		if(isPanoStereo){
			panoStereoPlayer.seekTo(currentPosition);
			panoStereoPlayer.stopSeeking();
		}else{
			if (vrPlayer.getPlayer() != null) {
				vrPlayer.getPlayer().seekTo(currentPosition);
				vrPlayer.onResume();
			}
		}
		updatePlayButton();
		handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
		if (isRemote && prepared) {
			handler.removeMessages(MSG_BUFFERING);
			handler.sendMessageDelayed(handler.obtainMessage(MSG_BUFFERING, 0, 0), 500);
		}
	}

	/**
	 * Closes the panels, cancels the auto-hide and shows the share popup above the controls bar.
	 * The popup's height is cut to the space above the bar if its measured height is larger.
	 */
	public void showShareMenu(String url) {
		if(isCloud)
			sharePopup.showShareItem(4, false);
		else
			sharePopup.showShareItem(31, true);
		
		toggleControls(null);
		scheduleHideControls(0);
		int menuHeight = sharePopup.getContentView().getMeasuredHeight();
		int[] location = new int[2];
		controlsBar.getLocationOnScreen(location);
		if (menuHeight > location[1]) {
			sharePopup.setHeight(location[1]);
		}
		sharePopup.showAtLocation(controlsBar, Gravity.BOTTOM, 0, (int)getResources().getDimension(R.dimen.player_bar_height) + controlsBar.getHeight());
	}

	/**
	 * Cancels any running download of the same url. It then reports a file already present at its
	 * full path, or queues a new task after registering the FileInfo with it in the manager's map.
	 */
	public void downloadFile() {
		Log.d(TAG, "downloadFile() url=" + currentFile.url + ", name=" + currentFile.name + ",lsize="+currentFile.lsize);
		DownloadTask task = HttpDownloadManager.instance().getDownloadTask(currentFile.url);
		if (task != null) {
			HttpDownloadManager.instance().cancelDownload(task);
		}

		if (Util.isFileExist(currentFile.getFullPath())) {
			Log.d(TAG, "downloadFile() getFullPath = " + currentFile.getFullPath());
			VPaiApplication.showToast(R.string.already_downloaded);
		} else {
			DownloadTask newTask = new DownloadTask(currentFile.name, currentFile.url, downloadListener); 
			HttpDownloadManager.instance().getDownloadInfos().put(newTask, currentFile);
			HttpDownloadManager.instance().requestDownload(newTask);
		}
	}

	/**
	 * Shows at most one delete confirmation at a time. On OK, cloud files go through CloudService
	 * with the result coming back via deleteHelper. Device files stop playback and send a device
	 * request with a 20-second timeout. Local files are deleted directly.
	 */
	private void showDeleteDialog() {
		if (deleteDialog == null || !deleteDialog.isShowing()) {
			scheduleHideControls(0);
			VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
			builder.setTitle(R.string.delete_dlg_title);
			builder.setMessage(R.string.delete_dlg_msg);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(VISIBLE);
							if(isCloud){
								CloudService.startDeleteFile(VPaiVideoView.this.getContext(), currentFile);
							}else{
								if (isRemote) {
									if(vrPlayer != null) 
										vrPlayer.stop();
									deleteIdle = false;
									requestDeviceDelete();
								} else {
									String url = mIntentUri.toString().replace("file://", "");
									File f = new File(url);
									if (deleteFile(f)) {
										VPaiApplication.showToast(R.string.tip_delete_success);
										progressBar.setVisibility(INVISIBLE);
										finishActivity();
									} else {
										progressBar.setVisibility(INVISIBLE);
										VPaiApplication.showToast(R.string.tip_delete_fail);
									}
								}
							}
						}
					});
					// Dismissing fires the dismiss listener, which schedules the control hide
					// again.
					deleteDialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteDialog.dismiss();
				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					scheduleHideControls(6000);
				}
			});
			deleteDialog = builder.create();
			deleteDialog.show();
		}
	}

	/**
	 * A missing file counts as deleted. It returns false only when delete fails or throws.
	 */
	private boolean deleteFile(File file) {
		boolean isDeleted = true;
		try {
			if (file.exists()) {
				isDeleted = file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isDeleted = false;
		}
		return isDeleted;
	}

	/**
	 * The reply comes back through onMessageResult. The timeout fires after 20 s and reports
	 * failure only if no result has reset deleteIdle.
	 */
	private void requestDeviceDelete() {
		VPaiDevice device = RemoteCameraConnectManager.curDevice();
		if (device != null) {
			device.ctrlPortConn.requestDeleteRemoteFile(fileName, this);
			handler.removeMessages(MSG_DELETE_TIMEOUT);
			handler.sendEmptyMessageDelayed(MSG_DELETE_TIMEOUT, 20000);
		}
	}

	/**
	 * Passes the values straight to the spherical player; a call made before loading is ignored.
	 */
	public void setVideoMode(int videoMode, int option){
		if(sphericalPlayer != null){
			sphericalPlayer.setVideoMode(videoMode, option);
		}
	}

	public SphericalMediaPlayer getMediaPlayer() {
		return sphericalPlayer;
	}

	/**
	 * Needed for finishing, VR orientation changes and the cloud share button; without it those
	 * actions do nothing.
	 */
	public void setActivity(Activity act) {
		activity = act;
		orientation.onCreate(activity);
	}
	
	/**
	 * Each callback posts its work to handler, so the download progress widgets change on the
	 * handler's thread.
	 */
	private HttpDownloadManager.OnDownloadListener downloadListener = new HttpDownloadManager.OnDownloadListener() {
		
		@Override
		public void onDownloadStart(final DownloadTask task) {
			handler.post(new Runnable(){
				@Override
				public void run(){		
					downloadProgressBar.setVisibility(View.VISIBLE);
					downloadProgressText.setVisibility(View.VISIBLE);
					downloadProgressBar.setProgress(0);
					downloadProgressText.setText("0%");
				}
			});
		}
		
		@Override
		public void onDownloadProgress(final DownloadTask task, int progress) {
			handler.post(new Runnable(){
				@Override
				public void run(){
					downloadProgressBar.setVisibility(View.VISIBLE);
					downloadProgressText.setVisibility(View.VISIBLE);
					// Reads the progress from the task when the runnable runs, not from the
					// callback argument, so the latest value is shown.
					int progress = task.getProgress();
					downloadProgressBar.setProgress(progress);
					String str = getContext().getString(R.string.download_progress) + ": " + progress + "%";

					downloadProgressText.setText(str);
				}
			});			
		}
		
		@Override
		public void onDownloadEnd(final DownloadTask task, final boolean ret) {
			handler.post(new Runnable(){
				@Override
				public void run(){
					downloadProgressBar.setVisibility(View.GONE);
					downloadProgressText.setVisibility(View.GONE);
					if (!ret) {
						VPaiApplication.showToast(R.string.download_error);
					} else {
						VPaiApplication.showToast(R.string.download_success);
					}
				}
			});
		}
	};

	/**
	 * Does nothing when no activity was set.
	 */
	private void finishActivity() {
		if (activity != null) {
			activity.finish();
		}
	}
}
