/*
 * Binds the views of the activity_main layout to typed public final fields, so callers can reach
 * each widget without calling findViewById themselves. Control enters through one of the two
 * inflate methods, which inflate R.layout.activity_main and pass the resulting root to bind, or
 * through bind directly when a caller already holds the inflated view. bind looks up each id in
 * turn and calls the private constructor only when all of them are found; the constructor just
 * copies each reference into its field. One missing view aborts the whole binding with a
 * NullPointerException that names that id, so a returned binding never holds a null field.
 */
package fr.belrelor.momomediaplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.belrelor.momomediaplayer.R;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Instances are immutable holders: every field is final and set once by the private constructor,
 * which only bind calls, and only after all of its lookups succeed. getRoot() is the view to
 * install as content, and every public field is a descendant of it.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same object bind received, cast to
   * LinearLayout, not the result of a separate lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below holds the descendant of the root whose layout id has the same name.
   * Field names and R.id names must stay in step, because bind looks up R.id with the matching
   * name for every field.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final Button btnAddIptv;

  @NonNull
  public final Button btnAspect;

  @NonNull
  public final Button btnAudioTrack;

  @NonNull
  public final Button btnChapters;

  @NonNull
  public final Button btnClearHistory;

  @NonNull
  public final Button btnConvCancel;

  @NonNull
  public final Button btnConvPickFiles;

  @NonNull
  public final Button btnConvStart;

  @NonNull
  public final Button btnEq;

  @NonNull
  public final Button btnFilterM4b;

  @NonNull
  public final Button btnFullscreen;

  @NonNull
  public final Button btnImportM3u;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnOpenFile;

  @NonNull
  public final Button btnOpenUrl;

  @NonNull
  public final Button btnPip;

  @NonNull
  public final Button btnPlayPause;

  @NonNull
  public final Button btnPrev;

  @NonNull
  public final Button btnQuality;

  @NonNull
  public final Button btnScanDevice;

  @NonNull
  public final Button btnSnapshot;

  @NonNull
  public final Button btnSpeed;

  @NonNull
  public final Button btnSubSync;

  @NonNull
  public final Button btnSubtitles;

  @NonNull
  public final Button btnToggleFavOnly;

  @NonNull
  public final Button btnToggleLang;

  @NonNull
  public final Button btnToggleTheme;

  @NonNull
  public final CheckBox chkHwAccel;

  /**
   * Both trim fields are plain EditText. Nothing in this class limits or parses what they contain,
   * so any reading of their text happens in the code that uses the binding.
   */
  @NonNull
  public final EditText etTrimEnd;

  @NonNull
  public final EditText etTrimStart;

  @NonNull
  public final EditText etTvSearch;

  @NonNull
  public final ListView listHistory;

  @NonNull
  public final ListView listLibrary;

  @NonNull
  public final ListView listPlaylists;

  @NonNull
  public final LinearLayout playerControlsPanel;

  @NonNull
  public final LinearLayout playerTitleBar;

  @NonNull
  public final ProgressBar progressConv;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final Spinner spnConvMode;

  @NonNull
  public final Spinner spnConvRes;

  @NonNull
  public final Spinner spnTvCat;

  @NonNull
  public final Spinner spnTvCountry;

  @NonNull
  public final Spinner spnTvLang;

  /**
   * tabConverter is typed as ScrollView, while tabLibrary, tabPlayer, tabPlaylists and tabSettings
   * are LinearLayout. Code that handles all tabs alike must use a shared supertype such as View or
   * ViewGroup.
   */
  @NonNull
  public final ScrollView tabConverter;

  @NonNull
  public final LinearLayout tabLibrary;

  @NonNull
  public final LinearLayout tabPlayer;

  @NonNull
  public final LinearLayout tabPlaylists;

  @NonNull
  public final LinearLayout tabSettings;

  @NonNull
  public final LinearLayout topHeader;

  @NonNull
  public final TextView tvConvFiles;

  @NonNull
  public final TextView tvConvStatus;

  @NonNull
  public final TextView tvDropHint;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvHeaderTitle;

  @NonNull
  public final TextView tvIptvStatus;

  @NonNull
  public final TextView tvLiveBadge;

  @NonNull
  public final TextView tvNowPlaying;

  @NonNull
  public final TextView tvTime;

  /**
   * bind finds videoContainer and vlcVideoLayout separately by id and never checks whether one is
   * nested inside the other, so any such nesting comes only from the layout file.
   */
  @NonNull
  public final FrameLayout videoContainer;

  /**
   * VLCVideoLayout comes from libVLC's org.videolan.libvlc.util package, so compiling this class
   * and inflating activity_main both need that library.
   */
  @NonNull
  public final VLCVideoLayout vlcVideoLayout;

  /**
   * Parameters are positional and many share the Button type. Adding a view means adding a field,
   * a parameter here, an assignment below, a lookup in bind and an argument in the matching
   * position of bind's constructor call.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull Button btnAddIptv,
      @NonNull Button btnAspect, @NonNull Button btnAudioTrack, @NonNull Button btnChapters,
      @NonNull Button btnClearHistory, @NonNull Button btnConvCancel,
      @NonNull Button btnConvPickFiles, @NonNull Button btnConvStart, @NonNull Button btnEq,
      @NonNull Button btnFilterM4b, @NonNull Button btnFullscreen, @NonNull Button btnImportM3u,
      @NonNull Button btnNext, @NonNull Button btnOpenFile, @NonNull Button btnOpenUrl,
      @NonNull Button btnPip, @NonNull Button btnPlayPause, @NonNull Button btnPrev,
      @NonNull Button btnQuality, @NonNull Button btnScanDevice, @NonNull Button btnSnapshot,
      @NonNull Button btnSpeed, @NonNull Button btnSubSync, @NonNull Button btnSubtitles,
      @NonNull Button btnToggleFavOnly, @NonNull Button btnToggleLang,
      @NonNull Button btnToggleTheme, @NonNull CheckBox chkHwAccel, @NonNull EditText etTrimEnd,
      @NonNull EditText etTrimStart, @NonNull EditText etTvSearch, @NonNull ListView listHistory,
      @NonNull ListView listLibrary, @NonNull ListView listPlaylists,
      @NonNull LinearLayout playerControlsPanel, @NonNull LinearLayout playerTitleBar,
      @NonNull ProgressBar progressConv, @NonNull SeekBar seekBar, @NonNull Spinner spnConvMode,
      @NonNull Spinner spnConvRes, @NonNull Spinner spnTvCat, @NonNull Spinner spnTvCountry,
      @NonNull Spinner spnTvLang, @NonNull ScrollView tabConverter, @NonNull LinearLayout tabLibrary,
      @NonNull LinearLayout tabPlayer, @NonNull LinearLayout tabPlaylists,
      @NonNull LinearLayout tabSettings, @NonNull LinearLayout topHeader,
      @NonNull TextView tvConvFiles, @NonNull TextView tvConvStatus, @NonNull TextView tvDropHint,
      @NonNull TextView tvDuration, @NonNull TextView tvHeaderTitle, @NonNull TextView tvIptvStatus,
      @NonNull TextView tvLiveBadge, @NonNull TextView tvNowPlaying, @NonNull TextView tvTime,
      @NonNull FrameLayout videoContainer, @NonNull VLCVideoLayout vlcVideoLayout) {
    // These are plain assignments with no checks. The non-null guarantee comes from bind, the only
    // caller, which rejects any null before it gets here.
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnAddIptv = btnAddIptv;
    this.btnAspect = btnAspect;
    this.btnAudioTrack = btnAudioTrack;
    this.btnChapters = btnChapters;
    this.btnClearHistory = btnClearHistory;
    this.btnConvCancel = btnConvCancel;
    this.btnConvPickFiles = btnConvPickFiles;
    this.btnConvStart = btnConvStart;
    this.btnEq = btnEq;
    this.btnFilterM4b = btnFilterM4b;
    this.btnFullscreen = btnFullscreen;
    this.btnImportM3u = btnImportM3u;
    this.btnNext = btnNext;
    this.btnOpenFile = btnOpenFile;
    this.btnOpenUrl = btnOpenUrl;
    this.btnPip = btnPip;
    this.btnPlayPause = btnPlayPause;
    this.btnPrev = btnPrev;
    this.btnQuality = btnQuality;
    this.btnScanDevice = btnScanDevice;
    this.btnSnapshot = btnSnapshot;
    this.btnSpeed = btnSpeed;
    this.btnSubSync = btnSubSync;
    this.btnSubtitles = btnSubtitles;
    this.btnToggleFavOnly = btnToggleFavOnly;
    this.btnToggleLang = btnToggleLang;
    this.btnToggleTheme = btnToggleTheme;
    this.chkHwAccel = chkHwAccel;
    this.etTrimEnd = etTrimEnd;
    this.etTrimStart = etTrimStart;
    this.etTvSearch = etTvSearch;
    this.listHistory = listHistory;
    this.listLibrary = listLibrary;
    this.listPlaylists = listPlaylists;
    this.playerControlsPanel = playerControlsPanel;
    this.playerTitleBar = playerTitleBar;
    this.progressConv = progressConv;
    this.seekBar = seekBar;
    this.spnConvMode = spnConvMode;
    this.spnConvRes = spnConvRes;
    this.spnTvCat = spnTvCat;
    this.spnTvCountry = spnTvCountry;
    this.spnTvLang = spnTvLang;
    this.tabConverter = tabConverter;
    this.tabLibrary = tabLibrary;
    this.tabPlayer = tabPlayer;
    this.tabPlaylists = tabPlaylists;
    this.tabSettings = tabSettings;
    this.topHeader = topHeader;
    this.tvConvFiles = tvConvFiles;
    this.tvConvStatus = tvConvStatus;
    this.tvDropHint = tvDropHint;
    this.tvDuration = tvDuration;
    this.tvHeaderTitle = tvHeaderTitle;
    this.tvIptvStatus = tvIptvStatus;
    this.tvLiveBadge = tvLiveBadge;
    this.tvNowPlaying = tvNowPlaying;
    this.tvTime = tvTime;
    this.videoContainer = videoContainer;
    this.vlcVideoLayout = vlcVideoLayout;
  }

  /**
   * The return type is narrowed from View to LinearLayout, which Java allows for an override, so
   * callers get LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. With a null parent, LayoutInflater builds no
   * LayoutParams for the root, so the root element's layout_width and layout_height are not
   * applied until the view is added to a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. A null parent with attachToParent true
   * reaches parent.addView and throws NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attaching. inflate with true returns the parent instead of
    // the inflated layout, and bind needs the layout's own root. Passing parent still makes the
    // inflater build the root's LayoutParams for that parent's type.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // addView keeps the LayoutParams the root already has, and generates the parent's defaults
    // only if it has none. Here the root carries params built in the inflate call above.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing id throws out of bind at this point, so inflate either returns a complete binding
    // or propagates the NullPointerException.
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, but the cast happens only after all lookups succeed, so a
   * wrong root type with a missing child reports the missing id first.
   * ViewBindings.findChildViewById searches rootView's children and their subtrees, not rootView
   * itself, and returns null when rootView is not a ViewGroup. A non-ViewGroup root therefore
   * fails at the first id, bottomNav.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // The labeled block replaces a chain of nested ifs. Each break leaves the block with id still
    // holding the view that was not found, skipping the return and falling through to the throw.
    missingId: {
      // Lookups run in alphabetical order of id name, which decides which id is reported. If both
      // btnEq and tvTime are absent, only btnEq is named, because checking stops at the first
      // null.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      // If an id occurs more than once in the layout, findChildViewById returns the first match it
      // meets. It walks rootView's direct children in order and searches each one's subtree, so
      // child order decides which duplicate lands in a field.
      id = R.id.btnAddIptv;
      Button btnAddIptv = ViewBindings.findChildViewById(rootView, id);
      if (btnAddIptv == null) {
        break missingId;
      }

      id = R.id.btnAspect;
      Button btnAspect = ViewBindings.findChildViewById(rootView, id);
      if (btnAspect == null) {
        break missingId;
      }

      id = R.id.btnAudioTrack;
      Button btnAudioTrack = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTrack == null) {
        break missingId;
      }

      id = R.id.btnChapters;
      Button btnChapters = ViewBindings.findChildViewById(rootView, id);
      if (btnChapters == null) {
        break missingId;
      }

      id = R.id.btnClearHistory;
      Button btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btnConvCancel;
      Button btnConvCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnConvCancel == null) {
        break missingId;
      }

      id = R.id.btnConvPickFiles;
      Button btnConvPickFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnConvPickFiles == null) {
        break missingId;
      }

      id = R.id.btnConvStart;
      Button btnConvStart = ViewBindings.findChildViewById(rootView, id);
      if (btnConvStart == null) {
        break missingId;
      }

      id = R.id.btnEq;
      Button btnEq = ViewBindings.findChildViewById(rootView, id);
      if (btnEq == null) {
        break missingId;
      }

      id = R.id.btnFilterM4b;
      Button btnFilterM4b = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterM4b == null) {
        break missingId;
      }

      id = R.id.btnFullscreen;
      Button btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnImportM3u;
      Button btnImportM3u = ViewBindings.findChildViewById(rootView, id);
      if (btnImportM3u == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnOpenFile;
      Button btnOpenFile = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenFile == null) {
        break missingId;
      }

      id = R.id.btnOpenUrl;
      Button btnOpenUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenUrl == null) {
        break missingId;
      }

      id = R.id.btnPip;
      Button btnPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      Button btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      Button btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnQuality;
      Button btnQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btnScanDevice;
      Button btnScanDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnScanDevice == null) {
        break missingId;
      }

      id = R.id.btnSnapshot;
      Button btnSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapshot == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      Button btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btnSubSync;
      Button btnSubSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSubSync == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      Button btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.btnToggleFavOnly;
      Button btnToggleFavOnly = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleFavOnly == null) {
        break missingId;
      }

      id = R.id.btnToggleLang;
      Button btnToggleLang = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLang == null) {
        break missingId;
      }

      id = R.id.btnToggleTheme;
      Button btnToggleTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleTheme == null) {
        break missingId;
      }

      // The assignment to CheckBox is a generic cast the compiler inserts. A view of another class
      // under chkHwAccel throws ClassCastException at this line instead of being reported as
      // missing.
      id = R.id.chkHwAccel;
      CheckBox chkHwAccel = ViewBindings.findChildViewById(rootView, id);
      if (chkHwAccel == null) {
        break missingId;
      }

      id = R.id.etTrimEnd;
      EditText etTrimEnd = ViewBindings.findChildViewById(rootView, id);
      if (etTrimEnd == null) {
        break missingId;
      }

      id = R.id.etTrimStart;
      EditText etTrimStart = ViewBindings.findChildViewById(rootView, id);
      if (etTrimStart == null) {
        break missingId;
      }

      id = R.id.etTvSearch;
      EditText etTvSearch = ViewBindings.findChildViewById(rootView, id);
      if (etTvSearch == null) {
        break missingId;
      }

      id = R.id.listHistory;
      ListView listHistory = ViewBindings.findChildViewById(rootView, id);
      if (listHistory == null) {
        break missingId;
      }

      id = R.id.listLibrary;
      ListView listLibrary = ViewBindings.findChildViewById(rootView, id);
      if (listLibrary == null) {
        break missingId;
      }

      id = R.id.listPlaylists;
      ListView listPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (listPlaylists == null) {
        break missingId;
      }

      id = R.id.playerControlsPanel;
      LinearLayout playerControlsPanel = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsPanel == null) {
        break missingId;
      }

      id = R.id.playerTitleBar;
      LinearLayout playerTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (playerTitleBar == null) {
        break missingId;
      }

      id = R.id.progressConv;
      ProgressBar progressConv = ViewBindings.findChildViewById(rootView, id);
      if (progressConv == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.spnConvMode;
      Spinner spnConvMode = ViewBindings.findChildViewById(rootView, id);
      if (spnConvMode == null) {
        break missingId;
      }

      id = R.id.spnConvRes;
      Spinner spnConvRes = ViewBindings.findChildViewById(rootView, id);
      if (spnConvRes == null) {
        break missingId;
      }

      id = R.id.spnTvCat;
      Spinner spnTvCat = ViewBindings.findChildViewById(rootView, id);
      if (spnTvCat == null) {
        break missingId;
      }

      id = R.id.spnTvCountry;
      Spinner spnTvCountry = ViewBindings.findChildViewById(rootView, id);
      if (spnTvCountry == null) {
        break missingId;
      }

      id = R.id.spnTvLang;
      Spinner spnTvLang = ViewBindings.findChildViewById(rootView, id);
      if (spnTvLang == null) {
        break missingId;
      }

      // The lookup expects a ScrollView. If the layout put a LinearLayout under this id, as the
      // other tabs use, binding would fail here with ClassCastException.
      id = R.id.tabConverter;
      ScrollView tabConverter = ViewBindings.findChildViewById(rootView, id);
      if (tabConverter == null) {
        break missingId;
      }

      id = R.id.tabLibrary;
      LinearLayout tabLibrary = ViewBindings.findChildViewById(rootView, id);
      if (tabLibrary == null) {
        break missingId;
      }

      id = R.id.tabPlayer;
      LinearLayout tabPlayer = ViewBindings.findChildViewById(rootView, id);
      if (tabPlayer == null) {
        break missingId;
      }

      id = R.id.tabPlaylists;
      LinearLayout tabPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (tabPlaylists == null) {
        break missingId;
      }

      id = R.id.tabSettings;
      LinearLayout tabSettings = ViewBindings.findChildViewById(rootView, id);
      if (tabSettings == null) {
        break missingId;
      }

      id = R.id.topHeader;
      LinearLayout topHeader = ViewBindings.findChildViewById(rootView, id);
      if (topHeader == null) {
        break missingId;
      }

      id = R.id.tvConvFiles;
      TextView tvConvFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvConvFiles == null) {
        break missingId;
      }

      id = R.id.tvConvStatus;
      TextView tvConvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConvStatus == null) {
        break missingId;
      }

      id = R.id.tvDropHint;
      TextView tvDropHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDropHint == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvIptvStatus;
      TextView tvIptvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvIptvStatus == null) {
        break missingId;
      }

      id = R.id.tvLiveBadge;
      TextView tvLiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveBadge == null) {
        break missingId;
      }

      id = R.id.tvNowPlaying;
      TextView tvNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlaying == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // This is the last lookup, and none of them is optional. Removing any of these views from
      // the layout makes every call to bind throw.
      id = R.id.vlcVideoLayout;
      VLCVideoLayout vlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoLayout == null) {
        break missingId;
      }

      // Arguments are positional, so swapping two same-typed ones, such as btnNext and btnPrev,
      // still compiles but binds each field to the other's view. This list must follow the
      // constructor's parameter order exactly.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, btnAddIptv, btnAspect,
          btnAudioTrack, btnChapters, btnClearHistory, btnConvCancel, btnConvPickFiles,
          btnConvStart, btnEq, btnFilterM4b, btnFullscreen, btnImportM3u, btnNext, btnOpenFile,
          btnOpenUrl, btnPip, btnPlayPause, btnPrev, btnQuality, btnScanDevice, btnSnapshot,
          btnSpeed, btnSubSync, btnSubtitles, btnToggleFavOnly, btnToggleLang, btnToggleTheme,
          chkHwAccel, etTrimEnd, etTrimStart, etTvSearch, listHistory, listLibrary, listPlaylists,
          playerControlsPanel, playerTitleBar, progressConv, seekBar, spnConvMode, spnConvRes,
          spnTvCat, spnTvCountry, spnTvLang, tabConverter, tabLibrary, tabPlayer, tabPlaylists,
          tabSettings, topHeader, tvConvFiles, tvConvStatus, tvDropHint, tvDuration, tvHeaderTitle,
          tvIptvStatus, tvLiveBadge, tvNowPlaying, tvTime, videoContainer, vlcVideoLayout);
    }
    // Only reached after a break. getResourceName gives the "package:type/entry" form, so a
    // missing play button is reported as "fr.belrelor.momomediaplayer:id/btnPlayPause".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException even though no null was dereferenced. Callers
    // that catch it must match that type and read the missing id from the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
