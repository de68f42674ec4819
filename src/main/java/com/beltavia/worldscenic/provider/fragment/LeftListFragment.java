/*
 * Shows the list of stored categories, with a random row above them and a row that opens
 * SubscribeActivity below, and passes each choice to the main fragment. Rows come from
 * FollowingCursorLoader through onLoadFinished into MyCursorAdapter, which copies them into
 * mCategories. When the loader returns nothing and the last stored update is over 30 minutes old,
 * an HttpAsyncTask fetches the albums. onReceivedData stores them and records the time, and
 * onTaskCompleted reruns the loader so the new rows reach the list. setmMainFragment must be
 * called before clicks or task results arrive, since both use mMainFragment without a null check.
 */
package com.beltavia.worldscenic.provider.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavia.worldscenic.MyApplication;
import com.beltavia.worldscenic.R;
import com.beltavia.worldscenic.SubscribeActivity;
import com.beltavia.worldscenic.db.CategoryDAO;
import com.beltavia.worldscenic.model.CacheKeys;
import com.beltavia.worldscenic.model.Category;
import com.beltavia.worldscenic.model.FollowingCursorLoader;
import com.beltavia.worldscenic.task.HttpAsyncTask;
import com.beltavia.worldscenic.task.HttpTaskLisenter;
import com.beltavia.worldscenic.task.Result;

import java.util.ArrayList;
import java.util.List;

public class LeftListFragment extends ListFragment implements HttpTaskLisenter,
        LoaderManager.LoaderCallbacks<Cursor> {
    
    FollowingCursorLoader mCursorLoader;
    CategoryDAO mCategoryDao;
    /**
     * Backing list of the adapter; it is created in onCreateView and refilled in place by
     * changeCursor.
     */
    List<Category> mCategories;
    MyCursorAdapter mAdapter;
    /**
     * Assigned in checkCategories before any request starts, and onReceivedData writes the update
     * time through it.
     */
    SharedPreferences categoryPref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView view = (ListView) inflater.inflate(R.layout.list, null);
		view.setBackgroundColor(MyApplication.bg_color);
		
        /* add head*/
        View fakeHead = new View(getActivity());
        fakeHead.setLayoutParams(new AbsListView.LayoutParams(  
        		AbsListView.LayoutParams.MATCH_PARENT, MyApplication.getScaledSize(20)));  
        // The spacer header takes ListView position 0, so each adapter row sits one position
        // higher in onListItemClick.
        view.addHeaderView(fakeHead);
        mCategories = new ArrayList<Category>(0);
		return view;

	}
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Creates the DAO and loader only once; restartLoader id 1 hands out mCursorLoader through
        // onCreateLoader, also in place of a loader kept from a recreated activity.
        if(mCategoryDao == null) {
            mCursorLoader = new FollowingCursorLoader(getActivity());
            mCategoryDao = new CategoryDAO(getActivity());
            mCursorLoader.setCategoryDAO(mCategoryDao);
            /* first query localdb*/
            getLoaderManager().restartLoader(1, null, this);
        }
	}
	
    private void requestCategiries() {
        HttpAsyncTask task = new HttpAsyncTask(getActivity());
        task.setHttpTaskListener(this);
        task.executeOnExecutor(HttpAsyncTask.DUAL_THREAD_EXECUTOR, 0);
    }
	
    public void checkCategories() {
        //get pref last update time
        categoryPref = getActivity().getSharedPreferences(CacheKeys.KEY_PREF_CATEGORY_CACHE, Context.MODE_PRIVATE);
        // With no stored time the default of 0 makes the first check always request. After that, a
        // request is sent only when more than 1,800,000 ms have passed since the last successful
        // store.
        long lastUpdate = categoryPref.getLong(CacheKeys.KEY_PREF_LAST_UPDATE_TIME, 0);
        //threshold 30min 30*60*1000
        if(System.currentTimeMillis() - lastUpdate > 30*60*1000) {
            //request server
            requestCategiries();
        }
    }

    
	private MainFragment mMainFragment;
	
	public MainFragment getmMainFragment() {
		return mMainFragment;
	}
	
	public void setmMainFragment(MainFragment m) {
		mMainFragment = m;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// With 3 categories the adapter has 5 rows, so position 1 is the random row, positions 2
		// to 4 are the categories, and position 5, equal to getCount(), opens SubscribeActivity.
		if (position == 1) {
			mMainFragment.requestRandomWallpaer();
            mMainFragment.getActivity().setTitle(getResources().getString(R.string.app_name));
		} else if (position == mAdapter.getCount()) {
		    Intent intent = new Intent(getActivity(), SubscribeActivity.class);
		    startActivity(intent);
		} else {
			// getItem(position - 1) reads mCategories.get(position - 2), so position 2 gives the
			// first category.
			Category category = mAdapter.getItem(position - 1);
			String categoryName = category.getTitle();
			
            /* split */
            if (!TextUtils.isEmpty(categoryName)) {
                // The comma-separated parts are indexed by LANGUAGE_CODE: "Sea,Mer" gives "Mer"
                // for code 1, while code 2 is out of range and keeps the whole string.
                String[] titles = categoryName.split(",");
                /* switch language */
                if (titles != null &&
                		MyApplication.LANGUAGE_CODE < titles.length) {
                	categoryName = titles[MyApplication.LANGUAGE_CODE];
                }
            }
            // onTaskCompleted treats a null categoryName as no category chosen yet.
            MainFragment.categoryName = categoryName;
            MainFragment.title = categoryName;
			mMainFragment.getActivity().setTitle(categoryName);
			mMainFragment.switchCategory(category.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the categories each time the fragment resumes, once onActivityCreated has built
		// the loader.
		if (mCursorLoader != null)
			mCursorLoader.forceLoad();
	}

    @Override
    public String generateURL() {
        String url = null;
        // Builds the album request for the current wallpaper width and height, with an endpoint
        // and query format that depend on the region.
        if (MyApplication.isInChina) {
            url = String
                    .format("http://api.example/api_album.php?w=%d&h=%d&platform=android",
                            MyApplication.WALLPAPER_WIDTH,
                            MyApplication.WALLPAPER_HEIGHT);
        } else {
            url = String
                    .format("http://wallpapers.example/admin/api/albums/?filter=%dx%d",MyApplication.WALLPAPER_WIDTH,
                            MyApplication.WALLPAPER_HEIGHT);
        }

        return url;
    }

    @Override
    public void onTaskError(int errorCode) {
        // not handle
        
    }
    
    @Override
    public void onReceivedData(String jsonstr) {
        // The time is stored only when an album was stored, so a failed or empty response leaves a
        // later check free to request again.
        if(jsonstr != null) {
            boolean isUpdated = Category.storeCategories(jsonstr, mCategoryDao);
            if(isUpdated) {
                /* update last update time */
                categoryPref.edit()
                            .putLong(CacheKeys.KEY_PREF_LAST_UPDATE_TIME,
                                    System.currentTimeMillis()).commit();
            }
            
        }
    }

    @Override
    public void onTaskCompleted(Result result) {
        // Only code 100 reruns the loader, which delivers the new rows to onLoadFinished. If no
        // category has been chosen yet, random wallpapers are requested as well.
        if(result != null && result.code == 100) {
            /* refresh database*/
            mCursorLoader.forceLoad();
            
            if(MainFragment.categoryName == null) {
                mMainFragment.requestRandomWallpaer();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Returns the single loader built in onActivityCreated, whatever the id.
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only a null or empty local result triggers checkCategories, so a filled database never
        // contacts the server from here.
        if(cursor == null || !cursor.moveToFirst()) {
            checkCategories();
        }
        
        if (mAdapter == null) {
            mAdapter = new MyCursorAdapter(getActivity());
            setListAdapter(mAdapter);
        }
        
        // changeCursor copies the rows into mCategories and closes the cursor.
        mAdapter.changeCursor(cursor);
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        /*release resources*/
        mCategoryDao.close();
    }

    public class MyCursorAdapter extends BaseAdapter {

        private Context mContext;

        public MyCursorAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // The two extra rows are the random row at 0 and the subscription row at the end.
            return mCategories.size() + 2;
        }

        @Override
        public Category getItem(int position) {
            return position >= 0 && position < getCount() ? mCategories.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.row_category, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.row_icon);
                holder.titleView = (TextView) view.findViewById(R.id.row_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Row 0 is the random row, the last row opens subscriptions, and row n shows
            // mCategories.get(n - 1).
            if (position == 0) {
                holder.iconView.setImageResource(R.drawable.dice);
                holder.titleView.setText(R.string.dice);
            } else if (position == getCount() - 1) {
                holder.iconView.setImageResource(R.drawable.more);
                holder.titleView.setText("");
            } else {
                Category category = mCategories.get(position - 1);
                String categoryName = category.getTitle();

                /* split */
                if (!TextUtils.isEmpty(categoryName)) {
                    String[] titles = categoryName.split(",");
                    /* switch language */
                    if (titles != null &&
                    		MyApplication.LANGUAGE_CODE < titles.length) {
                    	categoryName = titles[MyApplication.LANGUAGE_CODE];
                    }
                }

                // Clearing the icon first stops a recycled row from showing the previous cover
                // while the new one loads.
                holder.iconView.setImageDrawable(null);
                holder.titleView.setText(categoryName);

                ((MyApplication) getActivity().getApplication())
                        .getThumbnailImageFetcher().loadImage(category.getCoverURL(), holder.iconView);
            }
            return view;
        }
        
        public void changeCursor(Cursor c) {
            List<Category> categories = Category.parseFromCursor(c);
            // The list is refilled in place, so the reference held since onCreateView stays the
            // one the adapter reads.
            mCategories.clear();
            mCategories.addAll(categories);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Cached in each row's tag so getView looks up the views only when it inflates a new row.
     */
    static final class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    @Override
    public void setFake(boolean fake) {
        
    }
}
