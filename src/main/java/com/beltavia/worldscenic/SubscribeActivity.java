/*
 * Shows every visible category in a list with a follow checkbox and writes each follow change
 * straight to the database. A CategoryDAO feeds an AllCursorLoader, and the adapter parses each
 * load result into mAllCategories, which getCount and getView read. Following has bounds: at least
 * one category must stay followed, and following more than five needs the app to be marked rated.
 * Icons load through the shared thumbnail fetcher, whose work is resumed in onResume and told to
 * exit early in onPause.
 */
package com.beltavia.worldscenic;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltavia.worldscenic.db.CategoryDAO;
import com.beltavia.worldscenic.model.AllCursorLoader;
import com.beltavia.worldscenic.model.Category;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	ListView mListView;
	List<Category> mAllCategories;
	List<Category> mFollowingCategories;
	
	CategoryDAO mCategoryDao;
	AllCursorLoader mCursorLoader;
	MyCursorAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.subsribe_layout);
		
		mListView = (ListView)findViewById(R.id.subscribe_list);
		mAllCategories = new ArrayList<Category>(0);
		
		// Builds the DAO and the loader once and starts loader 2; onCreateLoader hands back this
		// same loader for any id.
		if (mCategoryDao == null) {
			
			mCursorLoader = new AllCursorLoader(this);
			mCategoryDao = new CategoryDAO(this);
			mCursorLoader.setCategoryDAO(mCategoryDao);
			getSupportLoaderManager().restartLoader(2, null, this);
			
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or empty cursor leaves the current list as it is, and the adapter is attached
		// only on the first non-empty result.
		if (cursor != null && cursor.moveToFirst()) {
			if (mAdapter == null) {
				mAdapter = new MyCursorAdapter(this);
				mListView.setAdapter(mAdapter);
			}
			mAdapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		((MyApplication)getApplication()).getThumbnailImageFetcher().setExitTasksEarly(false);
		if (mCursorLoader != null) {
			// Reloads every time the activity comes back to the foreground, so the list matches
			// the current database rows.
			mCursorLoader.forceLoad();			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		((MyApplication)getApplication()).getThumbnailImageFetcher().setPauseWork(false);
		((MyApplication)getApplication()).getThumbnailImageFetcher().setExitTasksEarly(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the database helper opened by the DAO.
		mCategoryDao.close();
	}
	
	/**
	 * Adapter backed by the activity's mAllCategories list rather than by a cursor; changeCursor
	 * copies the cursor rows into that list.
	 */
	public class MyCursorAdapter extends BaseAdapter {

		private Context mContext;
		
		public MyCursorAdapter(Context ctx) {
			mContext = ctx;
		}
		
		@Override
		public int getCount() {
			return mAllCategories.size();
		}

		@Override
		public Category getItem(int position) {
			return mAllCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.row_all_category, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.row_icon);
				holder.titleView = (TextView) view.findViewById(R.id.row_title);
				holder.checkBox = (CheckBox) view.findViewById(R.id.follow_check);
				
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			
			Category c = mAllCategories.get(position);
			
			// titles are comma-separated, one per language code
			String title = c.getTitle();
			if (!TextUtils.isEmpty(title)) {
				String[] titles = title.split(",");
				// Falls back to the whole string when the code has no entry. With LANGUAGE_CODE 2,
				// the title "A,B,C,D" shows "C", but "A,B" shows "A,B".
				if (titles != null && MyApplication.LANGUAGE_CODE < titles.length) {
					title = titles[MyApplication.LANGUAGE_CODE];
				}
			}
			
			if (c.getFollowingFlag() == Category.FLAG_FOLLOWING) {
				holder.checkBox.setChecked(true);				
			}else {
				holder.checkBox.setChecked(false);				
			}
			
			// A new listener is set on every bind so a recycled checkbox acts on the row it now
			// shows; the category is read again at click time.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					CheckBox checkBox = (CheckBox)v;
					boolean isCheck = checkBox.isChecked();
					Category c = mAllCategories.get(position);
					if (isCheck) {
						// The count comes from the database before this row is written. With five
						// already followed, checking a sixth is undone and a rating dialog appears
						// instead, unless the app is already marked rated.
						if (mCategoryDao.getFollowingCount() >= 5 && !MyApplication.checkAppRating()) {
							checkBox.setChecked(false);
							AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle(R.string.goto_rate);
							builder.setMessage(R.string.subscribe_max_limit);
							builder.setPositiveButton(R.string.rate,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											final String appName = getPackageName();
											Uri uri = Uri.parse("market://details?id=" + appName);
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											try {
												startActivity(intent);
												// Marked rated only after the store activity has
												// started; if no app can handle the link, the flag
												// stays unset and the limit remains.
												MyApplication.setAppRated();
											} catch (ActivityNotFoundException anfe) {
												Toast.makeText(SubscribeActivity.this," unable to find market app",Toast.LENGTH_LONG).show();
											}
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton)  {
										}
									});
							builder.show();
							return;
						}
						c.setFollowingFlag(Category.FLAG_FOLLOWING);				
					}else {
						// Refuses to drop the last followed category: with one followed,
						// unchecking it checks the box again and shows a toast.
						if (mCategoryDao.getFollowingCount() <= 1) {
							checkBox.setChecked(true);
							Toast.makeText(v.getContext(), R.string.subscribe_min_limit, Toast.LENGTH_SHORT).show();
							return;
						}
						c.setFollowingFlag(Category.FLAG_UNFOLLOWING);
					}
					// Saves the whole row, matched by name, including the new follow flag and flag
					// 1.
					mCategoryDao.updateInfo(c);
				}
			});
			
			// Clears the recycled image first so the previous row's picture does not show while
			// the new one loads.
			holder.iconView.setImageDrawable(null);
			holder.titleView.setText(title);
			((MyApplication)getApplication()).getThumbnailImageFetcher().loadImage(c.getCoverURL(), holder.iconView);
			
			return view;
		}
		
		/**
		 * Replaces the contents of the existing list in place, so getCount and getView see the new
		 * rows after notifyDataSetChanged.
		 */
		public void changeCursor(Cursor c) {
			List<Category> newList = Category.parseFromCursor(c);
			mAllCategories.clear();
			mAllCategories.addAll(newList);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps a row's child views in its tag so rebinding skips findViewById.
	 */
	static final class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public CheckBox checkBox;
    }
}
