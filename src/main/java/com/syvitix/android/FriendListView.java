/*
 * Shows a user's friends as a scrollable, sectioned list with a search bar header, local prefix
 * search, paged server search and lazy photo loading. setList stores the friends, fills
 * displayableList (optionally online users only) and rebuilds a first-letter index. Typing calls
 * updateSearch, which filters that index locally; reaching the list end while scrolling pulls
 * further server pages through UsersSearch. FriendListAdapter reads the shared vectors firstHints,
 * displayableList and globalSearchResults according to the searching flag, and
 * SearchUserPhotosAdapter maps the same rows to one flat index of photo URLs for ListImageLoader.
 * A tap opens a wall screen, or in select mode reports the user to an OnSelectListener.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.UsersSearch;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.MultiSectionAdapter;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ConcurrentModificationException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as its own scroll listener, which drives paging and image loading, and as the
 * pull-to-refresh listener, which forwards refreshes to the select listener.
 */
public class FriendListView extends FrameLayout implements AbsListView.OnScrollListener, RefreshableListView.OnRefreshListener {

    /**
     * Section layout depends on state. While searching, or when there are no hints, section 0 is
     * local friends and section 1 is server results. Otherwise section 0 is firstHints and section
     * 1 is displayableList.
     */
    private class FriendListAdapter extends MultiSectionAdapter {
        @Override
        public View getView(int section, int item, View convertView) {
            View v = convertView;
            if (v == null) {
                v = inflate(getContext(), R.layout.friend_list_item, null);
                // Each newly inflated row is recorded here so that imageLoaded and deselectAll can
                // reach it later; recycled rows are already recorded, so the vector grows only
                // with the number of distinct row views.
                visibleViews.add(v);
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58.0f)));
                v.setBackgroundDrawable(new HighlightDrawable());

                Global.setFontOnAll(v);
            }
            boolean highlight = false;
            // A blank profile is the fallback when the section number matches no case below.
            UserProfile u = new UserProfile();
            if (searching || firstHints.size() == 0) {
                switch (section) {
                    // Only displayableList rows get partial bolding by highlightMode; hint and
                    // server rows are always bolded whole.
                    case 0: u = displayableList.elementAt(item); highlight = true; break;
                    case 1: u = globalSearchResults.elementAt(item); highlight = false; break;
                }
            } else {
                switch (section) {
                    case 0: u = firstHints.elementAt(item); highlight = false; break;
                    case 1: u = displayableList.elementAt(item); highlight = true; break;
                }
            }
            try {
                // The photo URL is stored as the tag so that imageLoaded can find this row when
                // its bitmap arrives; a recycled row's tag is overwritten here, so a late load for
                // its previous user no longer matches.
                v.setTag(u.photo);
                CharSequence text = u.fullName;
                Editable e = Editable.Factory.getInstance().newEditable(u.firstName+" "+u.lastName);
                // For "Ivan Petrov", HL_FIRSTNAME spans 0..4 and bolds "Ivan"; HL_LASTNAME spans
                // 4..11, covering the space and "Petrov"; every other case bolds the whole name.
                if (highlightMode == HL_FIRSTNAME && highlight) {
                    e.setSpan(boldSpan, 0, u.firstName.length(), 0);
                } else if (highlightMode == HL_LASTNAME && highlight) {
                    e.setSpan(boldSpan, u.firstName.length(), e.length(), 0);
                } else {
                    e.setSpan(boldSpan, 0, e.length(), 0);
                }
                text = e;
                ((TextView)v.findViewById(R.id.flist_item_text)).setText(text);
                // A cached bitmap is shown at once; otherwise the loading placeholder stays until
                // imageLoaded replaces it.
                if (imgLoader.isAlreadyLoaded(u.photo)) {
                    ((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.getImage(u.photo));
                } else {
                    ((ImageView)v.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
                }
                v.findViewById(R.id.flist_item_online).setVisibility(u.online ? View.VISIBLE : View.GONE);
            } catch (Exception e) {}
            ((HighlightDrawable)v.getBackground()).setFirst(item==0);
            return v;
        }

        @Override
        public String getSectionTitle(int section) {
            // Titles follow the same layout as getView; when not searching and there are no hints,
            // the single section gets an empty title.
            if (searching) {
                switch (section) {
                    case 0: return getResources().getString(R.string.search_friends);
                    case 1: return getResources().getString(R.string.search_global);
                }
            } else {
                if (firstHints.size() > 0) {
                    switch (section) {
                        case 0: return getResources().getString(R.string.important_friends);
                        case 1: return getResources().getString(R.string.all_friends);
                    }
                }
            }
            return "";
        }

        @Override
        public int getSectionCount() {
            // Two sections while searching or when hints exist, otherwise only the friends list.
            return searching || firstHints.size() > 0 ? 2 : 1;
        }

        @Override
        public int getItemCount(int section) {
            // This condition is the exact negation of the one in getView, so counts and rows
            // always describe the same layout.
            if (!searching && firstHints.size() > 0) {
                switch (section) {
                    case 0: return firstHints.size();
                    case 1: return displayableList.size();
                }
            } else {
                switch (section) {
                    case 0: return displayableList.size();
                    case 1: return globalSearchResults.size();
                }
            }
            return 0;
        }

        @Override
        public long getItemId(int section, int item) {
            // Any lookup failure, such as an index out of range after a vector changed, yields id
            // 0; the click handler treats 0 as a cue to look the user up in firstHints.
            try {
                if (!searching && firstHints.size() > 0) {
                    switch (section) {
                        case 0: return firstHints.elementAt(item).uid;
                        case 1: return displayableList.elementAt(item).uid;
                    }
                } else {
                    switch (section) {
                        case 0: return displayableList.elementAt(item).uid;
                        case 1: return globalSearchResults.elementAt(item).uid;
                    }
                }
            } catch (Exception x) {}
            return 0;
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            // With server search on, each header shows only when its own section has rows;
            // otherwise headers show only when hints exist.
            if (searching && globalSearchEnabled) {
                if (section == 0) return displayableList.size() > 0;
                return globalSearchResults.size() > 0;
            } else {
                return firstHints.size() > 0;
            }
        }
    }

    /**
     * Presents the rows as one flat index for ListImageLoader: hints then friends when not
     * searching, friends then server results when searching.
     */
    private class SearchUserPhotosAdapter extends ListImageLoaderAdapter {
        @Override
        public int getItemCount() {
            // With 3 hints and 10 friends, items 0..12 are covered when not searching.
            return searching ? displayableList.size() + globalSearchResults.size() : displayableList.size()+firstHints.size();
        }

        @Override
        public int getImageCountForItem(int item) {
            return 1;
        }

        @Override
        public String getImageURL(int item, int image) {
            String url = "";
            try {
                // With 3 hints and not searching, item 5 becomes displayableList element 2. While
                // searching with 10 local matches, item 12 becomes globalSearchResults element 2.
                if (!searching && item < firstHints.size())
                    return firstHints.elementAt(item).photo;
                else if (!searching) item -= firstHints.size();
                if (item < displayableList.size())
                    url = displayableList.elementAt(item).photo;
                else
                    url = globalSearchResults.elementAt(item-displayableList.size()).photo;
            } catch (Exception x) {
                // On an out-of-range index the sizes are logged and the empty URL is returned.
                Log.e("vk", "exception "+item+"; "+displayableList.size()+", "+globalSearchResults.size());
            }
            return url;
        }

        @Override
        public void imageLoaded(int item, int image, final Bitmap bitmap) {
            // The URL is recomputed from the item index, so it reflects the vectors as they stand
            // when the load finishes.
            final String url = getImageURL(item, image);
            // Every row whose tag equals the URL is updated. The bitmap is posted to each such
            // row's view so it is set on the UI thread.
            synchronized (visibleViews) {
                for (final View itemView : visibleViews) {
                    if (url == null || !url.equals(itemView.getTag()))
                        continue;
                    itemView.post(new Runnable() {
                        public void run() {
                            ((ImageView)itemView.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }
    }

    /**
     * Server search results currently shown in the second section while searching.
     */
    private Vector<UserProfile> globalSearchResults = new Vector<UserProfile>();
    /**
     * List passed to setList; the source for displayableList and the search index.
     */
    private Vector<UserProfile> friends = new Vector<UserProfile>();
    /**
     * Friends currently shown: all of them, only online ones, or the local search matches.
     */
    private Vector<UserProfile> displayableList = new Vector<UserProfile>();
    /**
     * Users shown in the first section when not searching; filled by setFirstHints.
     */
    private Vector<UserProfile> firstHints = new Vector<UserProfile>();
    /**
     * Server results fetched ahead of display, moved into globalSearchResults when the list end is
     * reached.
     */
    private Vector<UserProfile> preloadedSearchResults = new Vector<UserProfile>();
    /**
     * Image release posted by onPause, removed again by onResume.
     */
    private Runnable releaseTask;
    /**
     * True while the server total exceeds the number of shown server results; controls paging and
     * the footer spinner.
     */
    private boolean moreAvailable = false;
    private String currentQuery = "";
    /**
     * Set while a server request is in flight, so onScroll and doGlobalSearch do not overlap
     * requests.
     */
    private boolean dataLoading = false;
    private RefreshableListView list;
    private ListImageLoader imgLoader;
    /**
     * Replaced on every scroll event so that photos load only after scrolling has paused for 300
     * ms.
     */
    private Timer timer = null;
    private View searchBar;
    private FrameLayout footerView;
    private EditText searchEdit;
    /**
     * Every row view the adapter has inflated, used to deliver loaded photos and to deselect rows.
     */
    private Vector<View> visibleViews = new Vector<View>();
    private Vector<Integer> visibleIDs = new Vector<Integer>();
    private boolean showOnlineOnly = false;
    private TextView noResultsView;
    private ProgressBar bigProgress;
    private boolean searching = false;
    private boolean globalSearchEnabled = true;
    /**
     * Built by createSearchIndex from friends; doLocalSearch scans only the bucket for the query's
     * first letter.
     */
    private ConcurrentHashMap<String, Vector<UserProfile>> searchIndex = new ConcurrentHashMap<String, Vector<UserProfile>>();
    private OnSelectListener selectListener = null;
    private UsersSearch currentSearchRequest = null;
    /**
     * One of the HL_ constants; selects which part of a friend's name is bolded.
     */
    private int highlightMode = HL_NONE;
    private boolean selectMode = false;
    /**
     * Seconds since the epoch at the last setList call; 0 means never.
     */
    private int lastUpdate;
    /**
     * preloading makes the next server request fetch a page of 50 into preloadedSearchResults;
     * preloadOnReady, set by onScroll while a request runs, asks for that preload after the
     * current request finishes.
     */
    private boolean preloading, preloadOnReady;

    /**
     * Last first-visible position and visible row count from onScroll, passed to the image loader.
     */
    private int viCount, viStart;

    /**
     * Cyrillic letters paired by index with the Latin spellings in translit2. Multi-letter
     * spellings come first, so in the Latin-to-Cyrillic direction "sch" is replaced before "sh" or
     * "s".
     */
    private static final String[] translit1={"щ","ж","ч","ш","ю","я","а","б","в","г","д","е","з","и","й","к","л","м","н","о","п","р","с","т","у","ф","х","ц","ъ","ы","ь","э"};
    /**
     * Empty entries drop a letter in the Cyrillic-to-Latin direction and are skipped in the
     * reverse direction.
     */
    private static final String[] translit2={"sch","zh","ch","sh","yu","ya","a","b","v","g","d","e","z","i","j","k","l","m","n","o","p","r","s","t","u","f","h","c","","y","","e"};

    public static final int HL_NONE = 0;
    public static final int HL_FIRSTNAME = 1;
    public static final int HL_LASTNAME = 2;

    /**
     * Cleared after the first non-empty refresh, which jumps into the list and reveals the search
     * bar.
     */
    private boolean firstLoad=true;

    public FriendListView(Context context) {
        super(context);
        init();
    }
    public FriendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public FriendListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Builds the view tree: the list with the search bar as header and a spinner footer, then the
     * empty text and a large spinner layered over it in this FrameLayout. The search bar stays
     * invisible until updateList sees data.
     */
    private void init() {
        setBackgroundColor(0xffffffff);
        footerView = new FrameLayout(getContext());
        ProgressBar pb = new ProgressBar(getContext());
        pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
        lp.gravity = Gravity.CENTER;
        pb.setLayoutParams(lp);
        footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
        footerView.addView(pb);        
        
        searchBar = inflate(getContext(), R.layout.search_bar, null);
        
        list=new RefreshableListView(getContext());
        // Header and footer are added before setAdapter, so the list wraps the adapter in a
        // HeaderViewListAdapter; updateList relies on that when it casts getAdapter.
        list.addHeaderView(searchBar, null, false);
        list.addFooterView(footerView, null, false);
        list.setAdapter(new FriendListAdapter());
        list.setDivider(null);
        list.setCacheColorHint(0xffffffff);
        list.setBackgroundColor(0xffffffff);
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnScrollListener(this);
        list.setOnRefreshListener(this);
        addView(list);

        searchEdit = (EditText) searchBar.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            
            // Every edit reruns the search, so each keystroke cancels pending photo loads and any
            // server request.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
                updateSearch(s.toString());
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            public void afterTextChanged(Editable s) {
            }
        });
        searchBar.findViewById(R.id.search_clear).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchEdit.setText("");
                updateSearch("");
                searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
            }
        });
        // The paging footer starts hidden and appears only while more server results may exist.
        showSmallProgress(false);
        searchBar.setVisibility(View.INVISIBLE);
 
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // id comes from getItemId. For 0, the fallback subtracts 1 in addition to the header
            // count before reading firstHints, and a failed lookup keeps uid at 0.
            public void onItemClick(AdapterView<?> parent, View view, int pos, final long id) {
                long uid = id;
                if(id==0) {
                    try{uid=firstHints.get(pos-1-list.getHeaderViewsCount()).uid;}catch(Exception ex){}
                }
                // In select mode the full profile is looked up by uid, first in local and then in
                // server results; if none matches, a profile that holds only the uid is reported.
                if (selectMode) {
                    UserProfile u = new UserProfile();
                    u.uid = (int)uid;
                    for (UserProfile p : displayableList) {
                        if (p.uid == u.uid) {
                            selectListener.onSelect(p);
                            return;
                        }
                    }
                    for (UserProfile p : globalSearchResults) {
                        if (p.uid == u.uid) {
                            selectListener.onSelect(p);
                            return;
                        }
                    }
                    selectListener.onSelect(u);
                } else {
                    // Outside select mode the user's wall opens, with the uid passed as wall_id.
                    Intent intent = new Intent(getContext(), WallActivity.class);
                    intent.putExtra("wall_id", (int)uid);
                    getContext().startActivity(intent);
                }
            }
        });

        imgLoader = new ListImageLoader();
        imgLoader.setAdapter(new SearchUserPhotosAdapter());

        noResultsView = new TextView(getContext());
        noResultsView.setTextColor(0xff777777);
        noResultsView.setText(R.string.no_friends);
        noResultsView.setTextSize(17);
        noResultsView.setGravity(Gravity.CENTER);
        noResultsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity=Gravity.CENTER;
        noResultsView.setLayoutParams(lparams);
        addView(noResultsView);

        bigProgress = new ProgressBar(getContext());
        bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER;
        bigProgress.setLayoutParams(lp2);
        // The large spinner stays visible until setList delivers the first list.
        bigProgress.setVisibility(View.VISIBLE);
        addView(bigProgress);
    }

    public void setSelectMode(boolean b) {
        selectMode = b;
    }

    /**
     * Bold span that also switches colour: white when the row is pressed or selected, blue-gray
     * otherwise, so names stay readable on the row highlight.
     */
    private StyleSpan boldSpan = new StyleSpan(Typeface.BOLD) {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(Global.boldFont);
            ds.setColor(Global.isPressedOrSelected(ds.drawableState) ? 0xffffffff : 0xff4D6A8B);
        }
    };

    /**
     * Builds into a fresh map and swaps it in, so a search running at the time keeps reading the
     * old index. If friends changes mid-iteration, the ConcurrentModificationException schedules a
     * full rebuild 200 ms later.
     */
    private synchronized void createSearchIndex() {
        long t1 = System.currentTimeMillis();
        searchIndex = new ConcurrentHashMap<String, Vector<UserProfile>>();
        String c1, c2;
        try{
        // The index maps the lowercase first letter of the first and last name to users. "Ivan
        // Petrov" goes under "i" and "p", while "Anna Adams" goes under "a" only once. A user with
        // an empty first name is indexed under the last-name letter only, and a null entry stops
        // the build for the remaining users.
        for (UserProfile u : friends) {
            // Reset for each user so a letter from the previous user is never reused.
            c1 = c2 = null;
            if (u == null)
                return;
            if (u.firstName.length() > 0)
                c1 = u.firstName.substring(0, 1).toLowerCase();
            if (u.lastName.length() > 0)
                c2 = u.lastName.substring(0, 1).toLowerCase();
            if (c1 != null) {
                if (!searchIndex.containsKey(c1))
                    searchIndex.put(c1, new Vector<UserProfile>());
                searchIndex.get(c1).add(u);
            }
            // This check keeps a user whose names start with the same letter from entering that
            // bucket twice.
            if (c2 != null && !c2.equals(c1)) {
                if (!searchIndex.containsKey(c2))
                    searchIndex.put(c2, new Vector<UserProfile>());
                searchIndex.get(c2).add(u);
            }
        }
        }
        catch(ConcurrentModificationException ex){
            postDelayed(new Runnable(){
                public void run() {
                    createSearchIndex();
                }              
            }, 200);
        }
        Log.d("vk", "created index in "+(System.currentTimeMillis()-t1)+"ms");
    }

    /**
     * Stores the caller's vector itself, not a copy, then refreshes the filtered list, the index
     * and the adapter, and records the time that getLastUpdatedTime reports.
     */
    public void setList(Vector<UserProfile> friendlist, boolean onlineOnly) {
        // Clears any fade left by onScrolled so that the spinner and the empty text return at full
        // opacity.
        bigProgress.clearAnimation();
        noResultsView.clearAnimation();
        bigProgress.setVisibility(View.GONE);

        showOnlineOnly = onlineOnly;
        noResultsView.setText(showOnlineOnly ? R.string.no_online_friends : R.string.no_friends);
        friends = friendlist;
        updateDisplayableList();
        updateList();
        lastUpdate = (int)(System.currentTimeMillis()/1000L);
    }
    
    public void enableGlobalSearch(boolean enable) {
        globalSearchEnabled = enable;
    }

    /**
     * Rebuilds displayableList from friends, reruns the current search while searching, then
     * rebuilds the index. Because the search runs before createSearchIndex, it reads the index
     * from the previous build.
     */
    public synchronized void updateDisplayableList() {
        if (showOnlineOnly) {
            displayableList.clear();
            for (UserProfile up : friends)
                if (up != null && up.online) displayableList.add(up);
        } else {
            displayableList.clear();
            displayableList.addAll(friends);
        }
        // The empty message is shown only outside a search; during a search, doGlobalSearch sets
        // its own text.
        if (displayableList.size() == 0 && !searching) {
            noResultsView.setText(showOnlineOnly ? R.string.no_online_friends : R.string.no_friends);
            noResultsView.setVisibility(View.VISIBLE);
        }
        // There is no call loop: updateSearch calls back here only for an empty query, and it sets
        // searching to false first.
        if (searching)
            updateSearch(currentQuery);
        createSearchIndex();
    }

    /**
     * Each call cancels pending photo loads and any in-flight server request. An empty query
     * leaves search mode and restores the friends list; otherwise paging state and server results
     * are reset and the local search runs.
     */
    private void updateSearch(String q) {
        imgLoader.cancel();
        if (currentSearchRequest != null) {
            currentSearchRequest.cancel();
            currentSearchRequest = null;
            dataLoading = false;
        }
        if (q.length() == 0) {
            searching = false;
            updateDisplayableList();
            updateList();
        } else {
            currentQuery = q;
            searching = true;
            // Starts true so that the first scroll reaching the list end triggers a server search.
            moreAvailable = true;
            globalSearchResults.clear();
            preloadedSearchResults.clear();
            doLocalSearch(q);
            updateList();
        }
    }
    
    /**
     * Matches friends whose first or last name starts with the lowercase query or with one
     * transliterated form of it, under the online-only filter. Transliterated matches are appended
     * without duplicates.
     */
    private void doLocalSearch(String str) {
        String sstr = str.toLowerCase();
        String sstr_translit1 = sstr;
        String sstr_translit2 = sstr;
        for (int i = 0; i < translit1.length; i++) {
            sstr_translit1 = sstr_translit1.replace(translit1[i], translit2[i]);
            if (translit2[i].length() > 0)
                sstr_translit2 = sstr_translit2.replace(translit2[i], translit1[i]);
        }
        // The query is first converted from Cyrillic to Latin. A query with no Cyrillic letters
        // comes through unchanged, so the Latin-to-Cyrillic form is used instead.
        String sstr_translit = (sstr_translit1.equals(sstr)) ? sstr_translit2 : sstr_translit1;
        if (str.length() == 0) {
            searching = false;
        } else {
            displayableList.clear();
            searching = true;
            // Scanning only this bucket is enough, because a name matching the prefix must start
            // with the query's first letter.
            Vector<UserProfile> st = searchIndex.get(sstr.substring(0, 1));
            if (st != null)
                for (UserProfile u : st) {
                    // The online test lets everyone through when showOnlineOnly is false, and only
                    // online users when it is true.
                    if ((u.firstName.toLowerCase().startsWith(sstr) || u.lastName.toLowerCase().startsWith(sstr)) && (showOnlineOnly && u.online || !showOnlineOnly)) {
                        displayableList.add(u);
                    }
                }
            // The transliterated form is empty when every letter maps to an empty spelling, so its
            // first letter is read only when one exists.
            if (sstr_translit.length() > 0) {
                st = searchIndex.get(sstr_translit.substring(0, 1));
                if (st != null)
                    for (UserProfile u : st) {
                        if ((u.firstName.toLowerCase().startsWith(sstr_translit) || u.lastName.toLowerCase().startsWith(sstr_translit)) && (showOnlineOnly && u.online || !showOnlineOnly)) {
                            if (!displayableList.contains(u)) {
                                displayableList.add(u);
                            }
                        }
                    }
            }
        }
    }
    
    /**
     * Hides the soft keyboard on any touch-down inside this view while the search bar holds focus;
     * the event still continues through normal dispatch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN && searchBar.findFocus()!=null){
            InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
            inputManager.hideSoftInputFromWindow(searchBar.findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Requests the next server page for q, starting at the count of shown server results. A
     * preload asks for 50 and a normal request for 100; a larger reply is split so that 50 are
     * shown and the rest are kept in preloadedSearchResults. A repeat call for the query already
     * loading returns at once.
     */
    private void doGlobalSearch(String q) {
        if(dataLoading && q.equals(currentQuery))
            return;
        if (currentSearchRequest != null) {
            currentSearchRequest.cancel();
            currentSearchRequest = null;
        }
        noResultsView.setVisibility(View.GONE);
        currentQuery = q;
        dataLoading = true;
        showSmallProgress(true);
        currentSearchRequest = (UsersSearch) new UsersSearch(q, globalSearchResults.size(), preloading ? 50 : 100).setCallback(new UsersSearch.Callback() {
            public void success(UserProfile[] found, int total) {
                currentSearchRequest = null;
                // The nothing-found text appears only when the server reports no matches at all.
                if (total == 0 && found.length==0) {
                    noResultsView.setText(R.string.nothing_found);
                    noResultsView.setVisibility(View.VISIBLE);
                }
                Vector<UserProfile> results=new Vector<UserProfile>();
                for(UserProfile up:found)
                    results.add(up);
                if(preloading)
                    preloadedSearchResults.addAll(results);
                else if(results.size()>50){
                    globalSearchResults.addAll(results.subList(0, 50));
                    preloadedSearchResults.addAll(results.subList(50, results.size()));
                }else{
                    globalSearchResults.addAll(results);
                }
                // preloading is cleared once this page is stored; preloadOnReady, set while the
                // request ran, asks for a preload page to follow.
                preloading=false;
                if(preloadOnReady){
                    preloading=true;
                    preloadOnReady=false;
                    doGlobalSearch(currentQuery);
                }
                // Compares the total only with shown results, so the footer stays visible while
                // preloaded results wait.
                moreAvailable = total > globalSearchResults.size();
                showSmallProgress(moreAvailable);
                updateList();
                dataLoading=false;
                // Before any scroll event, the visible row count is estimated from the list height
                // and the 58-dp row height.
                if(viCount==0)
                    viCount=list.getHeight()/Global.scale(58);
                imgLoader.load(viStart, viCount);
            }

            // Shows an error toast and leaves the footer as it was, so the next scroll to the end
            // can try again.
            public void fail(int ecode, String emsg) {
                currentSearchRequest = null;
                Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
                showSmallProgress(moreAvailable);
                dataLoading = false;
            }
        }).exec(this);
    }

    /**
     * Runs for each scroll step: it restarts the 300 ms timer, records the visible window and
     * pages when the last row is visible, no request runs, more results exist and server search is
     * on.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new ScrollStopTimerTask(), 300);
        viCount=visibleItemCount;
        viStart=firstVisibleItem;
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && !dataLoading && visibleItemCount != 0 && totalItemCount != 0 && moreAvailable && globalSearchEnabled) {
            // A first request with offset 0 and size 100 shows 50 rows and preloads 50. Reaching
            // the end moves those 50 in, for 100 shown, and starts a 50-row preload at offset 100.
            if(preloading){
                preloading=false;
                preloadOnReady=true;
            }else if(preloadedSearchResults.size()>0){
                globalSearchResults.addAll(preloadedSearchResults);
                updateList();
                preloadedSearchResults.clear();
                preloading=true;
                doGlobalSearch(currentQuery);
            }else{
                doGlobalSearch(currentQuery);
            }
        }
    }

    /**
     * A finger drag cancels pending loads; the scroll-stop timer starts them again.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            imgLoader.cancel();
    }

    /**
     * Runs on the Timer thread rather than the UI thread.
     */
    private class ScrollStopTimerTask extends TimerTask {
        @Override
        public void run() {
            imgLoader.load(viStart, viCount);
        }
    }

    /**
     * The cast requires each recorded row view to be an HLRelativeLayout.
     */
    public void deselectAll() {
        for (View view : visibleViews) {
            ((HLRelativeLayout)view).deselect();
        }
    }

    /**
     * Callable from any thread: pending loads are cancelled at once and the refresh is posted to
     * the UI thread. The context must be an Activity.
     */
    public void updateList() {
        imgLoader.cancel();
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (displayableList.size() > 0 || globalSearchResults.size() > 0)
                    noResultsView.setVisibility(View.GONE);
                ((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                // On the first non-empty refresh, the list jumps to position 2 and the search bar
                // is shown; firstLoad makes this happen once.
                if(list.getCount()>0 && firstLoad){
                    list.setSelection(2);
                    searchBar.setVisibility(View.VISIBLE);
                    firstLoad=false;
                }
            }
        });
    }

    private void showSmallProgress(boolean show) {
        footerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnSelectListener(OnSelectListener l) {
        selectListener = l;
    }

    public void setHighlightMode(int mode) {
        highlightMode = mode;
        updateList();
    }

    /**
     * Copies the given users, so later changes to the caller's vector do not affect the hints;
     * null clears them.
     */
    public void setFirstHints(Vector<UserProfile> users) {
        firstHints.clear();
        if (users != null)
            firstHints.addAll(users);
        updateList();
    }

    /**
     * onRefresh is forwarded from pull-to-refresh; the host is expected to call refreshDone when
     * it finishes.
     */
    public interface OnSelectListener {
        void onSelect(UserProfile u);
        void onRefresh();
    }

    public void refreshDone() {
        list.refreshDone();
    }

    public void onRefresh() {
        if (selectListener != null)
            selectListener.onRefresh();
    }

    /**
     * Gives a relative time label from lastUpdate, or the not-updated text before the first
     * setList.
     */
    public String getLastUpdatedTime() {
        return lastUpdate>0 ? getResources().getString(R.string.updated) + " " + Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
    }
    
    /**
     * Delays the image release by 300 ms, so an onResume that follows quickly can cancel it and
     * keep the bitmaps.
     */
    public void onPause() {
        postDelayed(releaseTask=new Runnable() {
            public void run() {
                Global.removeImages(list);
                imgLoader.clear();
            }
        }, 300);
    }

    /**
     * Cancels the pending release, reactivates the loader and reloads the last visible window.
     */
    public void onResume() {
        removeCallbacks(releaseTask);
        imgLoader.activate();
        imgLoader.load(viStart, viCount);
    }
    
    /**
     * Fades the empty text and the large spinner out once the pull offset passes 10 dp, and back
     * in when it returns. The tag on noResultsView marks the faded state as 0, so each fade runs
     * once per crossing, 300 ms after it.
     */
    public void onScrolled(float offset){
        if(offset>Global.scale(10)){
            if(noResultsView.getTag()==null){
                postDelayed(new Runnable(){
                    public void run(){
                        AlphaAnimation aa=new AlphaAnimation(1f, 0f);
                        // setFillAfter keeps the final alpha after the animation ends; setList
                        // clears these animations.
                        aa.setFillAfter(true);
                        aa.setDuration(200);
                        if(noResultsView.getVisibility()==View.VISIBLE)
                            noResultsView.startAnimation(aa);
                        if(bigProgress.getVisibility()==View.VISIBLE)
                            bigProgress.startAnimation(aa);
                        noResultsView.setTag(0);
                    }
                }, 300);
            }
        }else if(Integer.valueOf(0).equals(noResultsView.getTag())){
            postDelayed(new Runnable(){
                public void run(){
                    AlphaAnimation aa=new AlphaAnimation(0f, 1f);
                    aa.setFillAfter(true);
                    aa.setDuration(200);
                    if(noResultsView.getVisibility()==View.VISIBLE)
                        noResultsView.startAnimation(aa);
                    if(bigProgress.getVisibility()==View.VISIBLE)
                        bigProgress.startAnimation(aa);
                    noResultsView.setTag(null);
                }
            }, 300);
        }
    }
}
