/*
 * Shows wallpaper thumbnails in rows of three inside a pull-to-refresh list, with an ad banner as
 * the list header. requestRandomWallpaer and switchCategory clear or replace the shared static
 * imageList and start an HttpAsyncTask; one of the two listeners builds the request URL and parses
 * the JSON reply into imageList, and the ImageAdapter reads from that list. currentCategoryID
 * decides the mode: null means random mode, otherwise category mode with paging. onCreate must run
 * before onCreateView, because the adapter and preferences it sets up are used when the view is
 * built and the first random request is sent.
 */
package com.beltavia.worldscenic.provider.fragment;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.beltavia.worldscenic.AdmobIDLoader;
import com.beltavia.worldscenic.ImageDetailActivity;
import com.beltavia.worldscenic.ImageGridActivity;
import com.beltavia.worldscenic.MyApplication;
import com.beltavia.worldscenic.R;
import com.beltavia.worldscenic.cache.Utils;
import com.beltavia.worldscenic.db.CategoryDAO;
import com.beltavia.worldscenic.model.CacheKeys;
import com.beltavia.worldscenic.model.Category;
import com.beltavia.worldscenic.model.Wallpaper;
import com.beltavia.worldscenic.task.HttpAsyncTask;
import com.beltavia.worldscenic.task.HttpTaskLisenter;
import com.beltavia.worldscenic.task.Result;
import com.beltavia.worldscenic.view.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainFragment extends Fragment {
	private static final String TAG = "ImageGridFragment";
	private int mImageThumbSpacing;
	/**
	 * Null in random mode; the pull handlers check this to decide between a random reload and
	 * category paging.
	 */
	private String currentCategoryID;
	/**
	 * Set from the activity title after it is changed to the dice string in requestRandomWallpaer.
	 */
	public static String title;
	/**
	 * Filled by the random listener's generateURL with the localized title of the album it picked.
	 */
	public static String categoryName;
	private ImageAdapter mAdapter;
	private AdView mAdView;
	PullToRefreshListView mPullRefreshListView;
	/**
	 * Static, so the list outlives this instance; onCreate replaces it, the adapter reads it, and
	 * the listeners append to it or replace its contents.
	 */
	public static List<Wallpaper> imageList;
	ListView mListView;	
	SharedPreferences sharePref;
	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		mAdapter = new ImageAdapter(getActivity());
		imageList = new ArrayList<Wallpaper>(0);	
		// These preferences keep, per category, the raw JSON of its first page and the time it was
		// saved.
		sharePref = getActivity().getSharedPreferences(CacheKeys.KEY_PREF_CATEGORY_CACHE, Context.MODE_PRIVATE);
		AdmobIDLoader admobIDLoader = new AdmobIDLoader(this.getActivity());
		admobIDLoader.updateAdmobIDInBackground();
	}	

	/**
	 * Resets the list for a category and fills it either from a fresh cache or from the network.
	 */
	public void switchCategory(String categoryID) {
		backToTop();
		
		this.currentCategoryID = categoryID;
		((ImageGridActivity) getActivity()).getSlidingMenu().showContent();
		imageList.clear();
		// BOTH turns on pull-up paging, which random mode turns off.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		// Cache
		String cacheJson = sharePref.getString(Wallpaper.KEY_PREF_PHOTOLIST_PREFIX+categoryID, null);
		// The default of 0 makes a category with no saved time always count as stale.
		long updateTime = sharePref.getLong(Wallpaper.KEY_PREF_PHOTOLIST_UPDATE_TIME_PREFIX+categoryID, 0);

		// Use the cached list if it is younger than ten minutes
		if ( System.currentTimeMillis() - updateTime < 600000L && cacheJson!= null) {
			List<Wallpaper> list = MyApplication.isInChina ? Wallpaper.parseFromJsonArray(cacheJson) : Wallpaper.parseFromJsonObject(cacheJson);
			imageList.addAll(list);
			mAdapter.notifyDataSetChanged();
			HttpAsyncTask task = new HttpAsyncTask(getActivity());					
			// With fake set, generateURL returns null for this run, so the list shown comes from
			// the cache just parsed.
			mLoadMoreTaskListener.setFake(true);
			task.setHttpTaskListener(mLoadMoreTaskListener);
			task.executeOnExecutor(HttpAsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
		else
		{
			// The list was just cleared, so this notify empties the screen before the network
			// reply arrives.
			mAdapter.notifyDataSetChanged();
			HttpAsyncTask task = new HttpAsyncTask(getActivity());					
			mLoadMoreTaskListener.setFake(false);
			task.setHttpTaskListener(mLoadMoreTaskListener);
			task.executeOnExecutor(HttpAsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
	}


	/**
	 * Appends the next page; the listener's URL uses the current list size as the start offset.
	 */
	public void loadMoreWallpaper() {
		HttpAsyncTask asynctask = new HttpAsyncTask(getActivity());		
		asynctask.setHttpTaskListener(mLoadMoreTaskListener);
		mLoadMoreTaskListener.setFake(false);
		asynctask.executeOnExecutor(HttpAsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	/**
	 * Turning stackFromBottom on and then off forces the list back to its first row.
	 */
	public void backToTop() {	
		if (!mListView.isStackFromBottom()) {
			mListView.setStackFromBottom(true);
		}
		mListView.setStackFromBottom(false);
	}


	/**
	 * The random listener never has fake set, so its generateURL always builds a URL here.
	 */
	public void requestRandomWallpaer() {
		this.currentCategoryID = null;
		backToTop();
		// PULL_FROM_START turns off pull-up, because random results have no next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		this.getActivity().setTitle(R.string.dice);
		title = this.getActivity().getTitle().toString();
		((ImageGridActivity) getActivity()).getSlidingMenu().showContent();
		HttpAsyncTask asynctask = new HttpAsyncTask(getActivity());		
		asynctask.setHttpTaskListener(mRequestRandomTaskListener);		
		asynctask.executeOnExecutor(HttpAsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	/**
	 * Closes the sliding menu and shows the chosen option id in a toast.
	 */
	public void switchSettings(int optionID) 
	{
		((ImageGridActivity)this.getActivity()).getSlidingMenu().showContent();
		Toast.makeText(this.getActivity(), "Select option id->"+ optionID , Toast.LENGTH_SHORT).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);		
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_grid);
		mListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setBackgroundColor(Color.WHITE);

		// Thumbnail loading is paused only while flinging and resumes on any other scroll state.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause disk cache access to ensure smoother scrolling
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().setPauseWork(true);
				} else {
					((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {            

			}
		});

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {				
				// A pull-down in random mode first has the activity check its categories, then
				// picks a new random album.
				if (currentCategoryID==null) {
					((ImageGridActivity) getActivity()).checkCategories();
					requestRandomWallpaer();					
				} else {
					switchCategory(currentCategoryID);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// In random mode there is nothing to page, so the refresh indicator is simply
				// closed.
				if( currentCategoryID == null )
				{
					mPullRefreshListView.onRefreshComplete();
				}
				else
				{
					loadMoreWallpaper();
				}
			}
		});


		// The column count stays 0 until the first layout gives the list a width; this listener
		// then fixes 3 columns and sets square cells. For example, a width of 720 gives cells of
		// 240. The zero check stops this from running again on later layouts.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mAdapter.getNumColumns() == 0) {
					// Ensure this is only done once
					final int numColumns = 3;
					// Calculate the column width
					final int columnWidth = mListView.getWidth() / numColumns;
					mAdapter.setNumColumns(numColumns);
					mAdapter.setItemHeight(columnWidth);
				}
			}
		});

		/***************************************************************
		 * Add AdMobAd Banner for listview header
		 **************************************************************/
		// Create the banner and load a request.
		mAdView = new AdView(this.getActivity(),AdSize.BANNER, MyApplication.getBannerID());
		FrameLayout layout1 = (FrameLayout)v.findViewById(R.id.grid_frame);
		// Set background color for mAdView		
		mAdView.setBackgroundColor(MyApplication.bg_color);	
		// Use LayoutParams to keep the listview 's alignment
		mAdView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


		AdRequest adRequest = new AdRequest();
		// Set the same background color with the banner view to make the Adview disappear 
		String colorHexStr = String.format("#%06X", (0xFFFFFF & MyApplication.bg_color));
		AdMobAdapterExtras extras = new AdMobAdapterExtras()
		.addExtra("color_bg", colorHexStr)
		.addExtra("color_bg_top", colorHexStr)
		.addExtra("color_border", colorHexStr)
		.addExtra("color_link", "FFFFFF")
		.addExtra("color_text", "FFFFFF")
		.addExtra("color_url", "FFFFFF");

		adRequest.setNetworkExtras(extras);        
		mAdView.loadAd(adRequest);

		// The banner becomes the first row of the ListView, above the adapter's rows.
		mListView.addHeaderView(mAdView);

		// The fragment always opens in random mode.
		requestRandomWallpaer();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}   

	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().setPauseWork(false);
		((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().setExitTasksEarly(true);
	}  

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the banner created in onCreateView.
		mAdView.destroy();
	}


	/**
	 * Sets square cells for a new width; for example, 1080 gives cells of 360 before the rows are
	 * rebuilt.
	 */
	public void reloadListView( int windowWidth ) {
		final int numColumns = 3;        

		// Calculate the column width
		final int columnWidth = windowWidth / numColumns;
		mAdapter.setNumColumns(numColumns);
		mAdapter.setItemHeight(columnWidth);
		mAdapter.notifyDataSetChanged();

	}


	/**
	 * Each adapter row is a horizontal LinearLayout with one ImageView per column.
	 */
	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private int mItemHeight = 0;
		public int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private LinearLayout.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			// Cells fill their parent until setItemHeight replaces these params with a fixed
			// square.
			mImageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);      	// Calculate ActionBar height
			TypedValue tv = new TypedValue();
			// mActionBarHeight stays 0 when the theme does not resolve the action bar size.
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			}
		}

		/*** The row count of the adapter is based on the number of images we have.
		 */
		@Override
		public int getCount() {
			// Each row holds three images and the division rounds up, so 22 images give 8 rows
			// and the last row shows only the 22nd image. This divisor must match the column
			// count used in getView.
			return (imageList.size()+2)/3;
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Only one type of view, a row of images
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;            
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// Before the first layout this is 0, so a row has no images.
			int columns = getNumColumns();

			LinearLayout layout = null;
			// Build each view(row) using the LinearLayout
			if (convertView == null) {				
				// A recycled row keeps the number of children it was built with; the null check
				// below skips any child that is missing.
				layout = new LinearLayout(mContext);
				layout.setOrientation( LinearLayout.HORIZONTAL);
				for( int i=0; i < columns; i++) {            		
					ImageView imageView = new RecyclingImageView(mContext);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					//Pad the edges of the GridView (around grid, between columns and rows
					if( i == 0 )
					{
						imageView.setPadding( 0, mImageThumbSpacing, 0, 0);
					}
					else if ( i < columns -1 )
					{
						imageView.setPadding( mImageThumbSpacing, mImageThumbSpacing, 0, 0);
					}
					else
					{
						imageView.setPadding( mImageThumbSpacing, mImageThumbSpacing, 0, 0);
					}
					imageView.setLayoutParams(mImageViewLayoutParams);
					// Add the view to the row
					layout.addView( imageView, i );
				}				
			} else {
				layout = (LinearLayout) convertView;
			}

			for( int i=0; i < columns; i++) {				
				ImageView imageView = (ImageView) layout.getChildAt(i);
				if (imageView!=null) {
					// Set the index in the array
					final int index = (position*columns) + i;
					// The last row may have fewer images than columns; its empty cells are hidden.
					imageView.setVisibility(index < imageList.size() ? View.VISIBLE : View.INVISIBLE);
					if (index >= imageList.size()) continue;
					// Set again because setItemHeight may have replaced the params after this row
					// was built.
					imageView.setLayoutParams(mImageViewLayoutParams);
					// The final index is captured, so each cell opens the detail screen at its own
					// place in imageList.
					imageView.setOnClickListener(new View.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), ImageDetailActivity.class);
							i.putExtra(ImageDetailActivity.EXTRA_IMAGE, index );

							// On Jelly Bean and later, the detail screen scales up from the bounds
							// of the tapped cell.
							if (Utils.hasJellyBean()) {
								ActivityOptions options = ActivityOptions.makeScaleUpAnimation( v, 0, 0, v.getWidth(), v.getHeight());
								getActivity().startActivity(i, options.toBundle());								
							} else {
								startActivity(i);								
							}
						}
					});		
					((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().loadImage(imageList.get(index).getThumbURL(), imageView);
					
				}
			}

			return layout;
		}

		/**
		 * Returns early when the height is unchanged, so the rows are only rebuilt when the size
		 * really changes; the fetcher is then told the new thumbnail size.
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new LinearLayout.LayoutParams(
					mItemHeight, mItemHeight);
			((MyApplication) getActivity().getApplication()).getThumbnailImageFetcher().setImageSize(height);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

	/****** HttpTaskListener *******/
	HttpTaskLisenter mLoadMoreTaskListener = new HttpTaskLisenter() {
		// When true, generateURL returns null; switchCategory sets it to true when the cache is
		// fresh, and both paths that reach the network set it to false.
		boolean fake = false;
		@Override
		public void onTaskError(int error) {	
			mPullRefreshListView.onRefreshComplete();
			// The indicator is closed first in every case. Error 101 returns quietly, and every
			// other code shows the no-network toast while the fragment is still attached.
			if (error==101) {
				return;
			} else if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onTaskCompleted(Result result) {			
			// Only code 100 adds data; a null result or any other code just closes the indicator.
			if (result != null)
				if (result.code == 100) {	
					List<Wallpaper> wallpapers ;
					
					if (MyApplication.isInChina)
						wallpapers = Wallpaper.parseFromJsonArray(result.data);
					else
						wallpapers = Wallpaper.parseFromJsonObject(result.data);
					
					// Cache
					if (wallpapers.size() > 0) {
						// Only a reply that lands on an empty list is cached, so the cache holds
						// the first page of the category.
						if (imageList.size() == 0)
							sharePref.edit().putString(Wallpaper.KEY_PREF_PHOTOLIST_PREFIX+currentCategoryID, result.data)
							.putLong(Wallpaper.KEY_PREF_PHOTOLIST_UPDATE_TIME_PREFIX+currentCategoryID, System.currentTimeMillis()).commit();
						
						// This is the row count before the append; for example, 21 images give 7
						// rows, and after 21 more the list scrolls to 7 + 3 = 10.
						int position = mAdapter.getCount();
						imageList.addAll(wallpapers);
						mAdapter.notifyDataSetChanged();
						mListView.smoothScrollToPosition(position+mAdapter.mNumColumns);
					}
				}
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onReceivedData(String data) { }

		@Override
		public String generateURL() {
			if( fake ) return null;
			String url = null;
			// The start offset is the list size; for example, with 42 loaded it asks for items 42
			// onward, 21 at a time, which fills seven rows.
			if (MyApplication.isInChina)
				url = String.format("http://images.example/api_photo.php?aid=%s&w=%d&h=%d&start=%d&count=%d&platform=android", currentCategoryID , MyApplication.WALLPAPER_WIDTH, MyApplication.WALLPAPER_HEIGHT, imageList.size(), 21);
			else 
				url = String.format("http://photos.example/admin/api/photos/?album=%s&start=%d&count=%d", currentCategoryID , imageList.size(), 21);
			return url;
		}

		@Override
		public void setFake(boolean b) {
			this.fake = b;
		}
	};

	/**
	 * Serves random mode and replaces the whole list with one slice of a random followed album.
	 */
	HttpTaskLisenter mRequestRandomTaskListener = new HttpTaskLisenter() {
		boolean fake= false;
		@Override
		public void onTaskError(int error) {	
			mPullRefreshListView.onRefreshComplete();
			if (error==101) {
				return;
			}	
			else if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onTaskCompleted(Result result) {		
			if (result != null)
				if (result.code == 100) {		
					List<Wallpaper> wallpapers ;
					
					if (MyApplication.isInChina) 
						wallpapers = Wallpaper.parseFromJsonArray(result.data);
					else
						wallpapers = Wallpaper.parseFromJsonObject(result.data);
					
					// An empty reply keeps the images already on screen.
					if (wallpapers.size()>0) {
						imageList.clear();
						imageList.addAll(wallpapers);
						mAdapter.notifyDataSetChanged();
					}
				}
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onReceivedData(String data) { }

		@Override
		public String generateURL() {
			if( fake ) return null;
			String url = null;
			// Pick a random followed album and a random start offset in it
			CategoryDAO cdb = new CategoryDAO(getActivity());
			// Only followed categories can be picked; with none, url stays null.
			Cursor c = cdb.getCursorForAllFollowingCategory();
			if ( !(c==null || c.getCount()==0)) {				
				// Picks a uniformly random row in the cursor.
				int index = new Random().nextInt(c.getCount());
				c.moveToPosition(index);
				int count=  c.getInt(c.getColumnIndex(Category.KEY_PHOTO_COUNT));
				String albumId = c.getString(c.getColumnIndex(Category.KEY_NAME));
				String titleString = c.getString(c.getColumnIndex(Category.KEY_TITLE));
				if(!TextUtils.isEmpty(titleString)) {
					// The title field holds comma-separated translations indexed by LANGUAGE_CODE;
					// if the index is out of range, the whole string is used.
					String[] titles = titleString.split(",");
					if (titles!=null && MyApplication.LANGUAGE_CODE < titles.length) {
						titleString = titles[MyApplication.LANGUAGE_CODE] ;
					}
				}
				categoryName = titleString;
				int startIndex = 0;
				int listCount  = 21;				
				// Albums with more than 21 photos start at a random offset from 0 to 20; for
				// example, a count of 50 may start at 13, while a count of 21 or less starts at 0.
				if ( count - listCount > 0) {
					startIndex = new Random().nextInt(listCount);
				}
				if (MyApplication.isInChina)
					url = String.format("http://images.example/api_photo.php?aid=%s&w=%d&h=%d&start=%d&count=%d&platform=android", albumId , MyApplication.WALLPAPER_WIDTH, MyApplication.WALLPAPER_HEIGHT, startIndex, listCount);
				else
					url = String.format("http://photos.example/admin/api/photos/?album=%s&start=%d&count=%d", albumId , startIndex, listCount);
			}
			// The cursor and the DAO are closed on both paths, even when no URL was built.
			if (c!=null) c.close();
			cdb.close();
			return url;
		}

		@Override
		public void setFake(boolean b) {
			this.fake = b;			
		}
	};
}
