/*
 * Shows a grid of image paths loaded in the background from an ImageSource and lets the user tick
 * several of them. setup installs an empty adapter and calls loadImages. Its AsyncTask fetches the
 * paths off the UI thread and hands them to the adapter, and a "TAKE_PHOTO" marker at index 0
 * becomes a camera tile. The selection is a list of paths that the inner adapter reads to set each
 * checkbox. A selection changes only through the checkbox overlay, not through item clicks. The
 * scrolling state is passed to each thumbnail display call, and all rows are refreshed when
 * scrolling stops.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.util.DensityUtils;

public class MultiImageChooser extends GridView implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * Called after every toggle with the position and the new checked state.
	 */
	public interface OnMultiChoiceListener {
		public abstract void onCheckChanged(int position, boolean checked);
	}

	/**
	 * When getCameraPath is non-null, loadPaths inserts into the list from loadImagePaths, so that
	 * list must then be mutable.
	 */
	public interface ImageSource {
		List<String> loadImagePaths();
		String getCameraPath();
	}

	/**
	 * True during a fling or touch scroll and false once scrolling settles; each thumbnail display
	 * call receives it.
	 */
	private boolean scrolling;
	private AsyncTask<Void, Void, List<String>> loadTask;
	private ImageSize displayOptions;
	private ImageAdapter imageAdapter;
	private ImageSource imageSource;
	private List<String> selectedPaths;
	private OnMultiChoiceListener multiChoiceListener;
	private AdapterView.OnItemClickListener itemClickListener;

	protected MultiImageChooser() {
		super(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling settles, the adapter is refreshed so rows bound during the scroll are
		// bound again with scrolling false.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			scrolling = true;
		} else {
			scrolling = false;
			ListAdapter adapter = getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Forwards to the listener set here, then refreshes so the checkbox states redraw.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (null != itemClickListener) {
			itemClickListener.onItemClick(parent, view, position, id);
		}
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Does not call the GridView version, so this listener is reached only through onItemClick
	 * above.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setMultiChoiceListener(OnMultiChoiceListener listener) {
		this.multiChoiceListener = listener;
	}

	/**
	 * Looks up by path, not position, so a selection still matches after a reload reorders the
	 * grid.
	 */
	private boolean isSelected(int position) {
		String path = imageAdapter.getPath(position);
		return selectedPaths.contains(path);
	}

	public int getSelectedItemCount() {
		return selectedPaths.size();
	}

	/**
	 * Returns a copy, so changes to it do not alter the chooser's selection.
	 */
	public List<String> getSelectedList() {
		return new ArrayList<String>(selectedPaths);
	}

	/**
	 * Does nothing for a null or empty list or before setup has created the adapter, so it cannot
	 * clear the selection. Otherwise it replaces the current selection with the given paths.
	 */
	public void setSelectedList(List<String> selectedList) {
		if (selectedList == null || selectedList.isEmpty() || imageAdapter == null
				|| imageAdapter.paths == null)
			return;
		selectedPaths.clear();
		for (String path : selectedList) {
			selectedPaths.add(path);
		}
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Must run before the selection methods, because it creates the adapter they use. Calling it
	 * again replaces the adapter and reloads.
	 */
	public void setup(ImageSource source) {
		imageSource = source;
		imageAdapter = new ImageAdapter(getContext(), new ArrayList<String>());
		setAdapter(imageAdapter);
		loadImages();
	}

	public void loadImages() {
		// A running older load is cancelled first, and a cancelled AsyncTask skips onPostExecute,
		// so its paths are never shown.
		cancelLoad();
		// Shows the empty view's first child again while loading; showImages hides it if the
		// result turns out empty.
		if (getEmptyView() instanceof ViewGroup) {
			ViewGroup emptyView = (ViewGroup) getEmptyView();
			if (emptyView.getChildAt(0) != null) {
				emptyView.getChildAt(0).setVisibility(View.VISIBLE);
			}
		}
		loadTask = new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
				return loadPaths(params);
			}

			@Override
			protected void onPostExecute(List<String> paths) {
				showImages(paths);
			}

			// Runs on the background thread and returns null when there is no source. With a
			// camera path the marker goes in at index 0, so the camera tile comes first and every
			// real image moves down one position.
			protected List<String> loadPaths(Void... params) {
				List<String> pathsOfAllImages = null;
				if (imageSource != null) {
					pathsOfAllImages = imageSource.loadImagePaths();
					if (imageSource.getCameraPath() != null) {
						pathsOfAllImages.add(0, "TAKE_PHOTO");
					}
				}
				return pathsOfAllImages;
			}

			// Runs on the UI thread. A null result leaves the grid unchanged. An empty result
			// hides the empty view's first child. Any non-null list, empty or not, then becomes
			// the adapter's list as is.
			protected void showImages(List<String> pathsOfAllImages) {
				if (pathsOfAllImages == null) {
					return;
				}

				if (pathsOfAllImages.size() == 0) {
					if (getEmptyView() instanceof ViewGroup) {
						ViewGroup emptyView = (ViewGroup) getEmptyView();
						if (emptyView.getChildAt(0) != null) {
							emptyView.getChildAt(0).setVisibility(View.GONE);
						}
					}
				}

				if (imageAdapter != null) {
					imageAdapter.setPaths(pathsOfAllImages);
				}
			}
		};
		loadTask.execute();
	}

	public void cancelLoad() {
		// Only a task that is still running is cancelled; a pending or finished task is left
		// alone.
		if (loadTask != null && !loadTask.isCancelled() &&  loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}

	/**
	 * Flips whether the tapped path is selected, tells the listener, then redraws. For example, an
	 * unselected path A is added and the listener gets (position, true); tapping again removes A
	 * and sends (position, false).
	 */
	private void toggleSelection(int position) {
		String path = imageAdapter.getPath(position);
		boolean check = !selectedPaths.contains(path);
		if (check) {
			selectedPaths.add(path);
		} else {
			selectedPaths.remove(path);
		}

		if (multiChoiceListener != null) {
			multiChoiceListener.onCheckChanged(position, check);
		}
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses view type 1 for the "TAKE_PHOTO" marker and type 0 for image paths. It reads the
	 * chooser's selection and scrolling flag while binding.
	 */
	class ImageAdapter extends BaseAdapter {

		/**
		 * Replaced whole by setPaths; null is treated as empty by getCount and getPath.
		 */
		private List<String> paths = null;
		private LayoutInflater inflater;
		private Context context;


		@Override
		public Object getItem(int i) {
			return getPath(i);
		}

		public ImageAdapter(Context context, List<String> paths) {
			this.paths = paths;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public void setPaths(List<String> paths) {
			this.paths = paths;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return paths != null ? paths.size() : 0;
		}

		/**
		 * A missing list or an out-of-range position gives null instead of throwing, which
		 * isSelected and getItemViewType rely on.
		 */
		public String getPath(int position) {
			if (paths != null && position >= 0 && position < paths.size()) {
				return paths.get(position);
			}
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			if (getPath(position) != null && getPath(position).equals("TAKE_PHOTO")) {
				return 1;
			}
			return 0;
		}

		private int viewType;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With two view types, recycled views are reused only within their own type, so an
			// image row never receives a camera tile view.
			viewType = getItemViewType(position);
			if (viewType == 0) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.lilithchat_sdk_multi_image_selector_item, null);
				}
				ImageView imageView = (ImageView) ViewFinder.find(convertView, R.id.lilithchat_sdk_image);
				final CheckBox cb = (CheckBox) ViewFinder.find(convertView, R.id.lilithchat_sdk_checkbox);
				ImageView cb_event = (ImageView) ViewFinder.find(convertView, R.id.lilithchat_sdk_iv_checkbox_event);
				// A new listener is attached on every bind, so a recycled row toggles the position
				// it now shows. The checkbox only reflects the state and takes no clicks of its
				// own.
				cb_event.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleSelection(position);
					}
				});
				cb.setChecked(isSelected(position));
				// Passes the current scrolling flag; the row is bound again with the flag cleared
				// when scrolling stops.
				BitmapHelper.getMemoryCache().display(imageView, getPath(position), R.color.lilithchat_sdk_gray_text,
						scrolling, displayOptions, false);
			} else if (viewType == 1) {
				if (convertView == null) {
					// The camera tile is built in code only when no recycled view exists. Its
					// onMeasure sets the height equal to the measured width, so the tile is
					// square.
					convertView = new LinearLayout(context) {
						@Override
						protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
							setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
							int childWidthSize = getMeasuredWidth();
							//高度和宽度一样
							heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(
									childWidthSize, MeasureSpec.EXACTLY);
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					};
					convertView.setBackgroundColor(context.getResources().getColor(R.color.lilithchat_sdk_color_353));
					TextView tv = new TextView(context);
					tv.setText("拍照");
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv.setTextColor(context.getResources().getColor(R.color.lilithchat_sdk_white));
					tv.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(
							R.drawable.lilithchat_sdk_warthog_icon_sns_taking_pictures), null, null);
					tv.setCompoundDrawablePadding(DensityUtils.dpToPx(context, 5));
					tv.setGravity(Gravity.CENTER);
					((LinearLayout) convertView).setGravity(Gravity.CENTER);
					((LinearLayout) convertView).addView(tv);
				}
			}
			return convertView;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
}
