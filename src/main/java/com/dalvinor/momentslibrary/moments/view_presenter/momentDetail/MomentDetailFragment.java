/*
 * Shows one moment followed by its comments, loading more comments as the list reaches its end.
 * onCreateView finds the moment from the ids in the activity's intent. It backs the adapter with
 * the moment's own comment list, so each loaded page is appended to that list. The adapter puts
 * the moment first, the comments next and a footer last. Drawing the footer while more pages may
 * exist sets loading and asks the presenter for the page after the last comment's cursor.
 * appendComments and showEndOfList clear loading and update hasMore.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.views.CommentView;
import com.dalvinor.momentslibrary.moments.views.FooterView;
import com.dalvinor.momentslibrary.moments.views.MomentView;

import java.util.List;

public class MomentDetailFragment extends Fragment implements DetailContract.DetailView {

    private DetailAdapter adapter;
    private ListView listView;
    private DetailContract.DetailPresenter presenter;

    private Moment moment;
    private String openId;
    FooterView headerView;

    /**
     * Only the two long-click hooks have behavior: true is returned for a moment long click and
     * false for an attachment long click; the other hooks do nothing.
     */
    private MomentView.MomentViewListener momentViewListener = new MomentView.MomentViewListener() {

        @Override
        public void onDeleteClick(MomentView view) {
        }

        @Override
        public void onCommentsClick(MomentView view) {

        }

        @Override
        public void onCommentClick(MomentView view, Comment comment, View itemView) {

        }

        @Override
        public void onActionsClick(MomentView view, View imageView) {

        }

        public void onLikeClick(MomentView view) {

        }

        @Override
        public boolean onAttachmentLongClick() {
            return false;
        }

        @Override
        public boolean onMomentLongClick(MomentView view) {
            return true;
        }
    };
    /**
     * loading stops repeated requests while the footer is redrawn, and hasMore starts true so the
     * first footer draw loads the first page.
     */
    boolean loading = false;
    boolean hasMore = true;

    public MomentDetailFragment() {

    }

    @Override
    public void setPresenter(Object presenter) {
        assignPresenter((DetailContract.DetailPresenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moment_detail, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
            }
        });
        openId = getActivity().getIntent().getStringExtra("momentOpenId");
        String momentUUID = getActivity().getIntent().getStringExtra("momentUUID");

        // The two extras are the ones MomentDetailActivity.start puts on its intent.
        moment = MomentsManager.getInstance().getMoment(openId, momentUUID);
        // The adapter holds the moment's own list, not a copy, so appended comments are added to
        // the moment itself.
        adapter = new DetailAdapter(moment.extra.comments);
        listView.setAdapter(adapter);

        return view;
    }

    private void assignPresenter(DetailContract.DetailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter must already be set when onStart runs, or this call throws.
        this.presenter.onTitleChanged(openId);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching clears the presenter's view, so responses arriving after destruction are
        // ignored.
        this.presenter.detach();
    }

    @Override
    public final void appendComments(List<Comment> comments) {
        if (adapter != null) {
            adapter.comments.addAll(comments);
            // An empty page ends paging, while a full page of 30 keeps hasMore true. The redraw
            // from notifyDataSetChanged then draws the footer again, which requests the next page.
            hasMore = comments.size() > 0;
            loading = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void showEndOfList() {
        // Clearing both flags makes the next footer draw show the end-of-list text instead of
        // loading again.
        hasMore = false;
        loading = false;
        adapter.notifyDataSetChanged();
    }

    final class DetailAdapter extends BaseAdapter {
        private List<Comment> comments;

        public DetailAdapter(List<Comment> comments) {
            this.comments = comments;
        }

        /**
         * Row types are 0 for the footer, 1 for a comment and 2 for the moment.
         */
        public final int getViewTypeCount() {
            return 3;
        }

        public final int getItemViewType(int position) {
            // Because the count is at least 2, position 0 is never the last row. With 3 comments
            // the count is 5: row 0 is the moment, rows 1 to 3 are comments, and row 4 is the
            // footer.
            if (position == this.getCount() - 1) {
                return 0;
            } else {
                if (position == 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }

        public final int getCount() {
            // The two extra rows are the moment at the top and the footer at the bottom.
            return this.comments.size() + 2;
        }

        @Override
        public final Object getItem(int position) {
            // getItem returns null, so getView reads comments straight from the list instead of
            // going through it.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            if (type == 0) {
                if (convertView == null) {
                    convertView = new FooterView(getActivity());
                }
                headerView = (FooterView) convertView;
                // The footer defaults to the loading look, and the branches below then decide
                // whether to keep it, request a page or show the end.
                headerView.setProgressBarVisible(true);
                headerView.setTitle(getResources().getString(R.string.loading_moments));

                if (loading) {
                    headerView.setProgressBarVisible(true);
                    headerView.setTitle(getResources().getString(R.string.loading_moments));
                } else if (hasMore) {
                    headerView.setProgressBarVisible(true);
                    headerView.setTitle(getResources().getString(R.string.loading_moments));
                    // loading is set before the request goes out, so a redraw of the footer during
                    // the request does not ask again.
                    loading = true;

                    this.loadNextPage();
                } else {
                    headerView.setProgressBarVisible(false);
                    headerView.setTitle(getResources().getString(R.string.no_more_moments));
                }
                return convertView;
            } else if (type == 2) {
                if (convertView == null) {
                    convertView = new MomentView(getActivity());
                }
                MomentView view = (MomentView) convertView;
                view.setOnMomentViewEvent(momentViewListener);
                view.setDetailMode(true);
                view.setAllCommentsMode(true);
                view.setMoment(moment);
                view.setIndex(position);
                // The stored moment cursor is updated only when this moment has a positive cursor.
                if (moment.cursorId > 0) {
                    MomentsConfig.getInstance().setMaxMomentCursor(moment.cursorId);
                }
                return convertView;
            } else {
                if (convertView == null) {
                    convertView = new CommentView(getActivity());
                }
                CommentView view = (CommentView) convertView;
                // Row 0 is the moment, so row positions are shifted by one: position 1 shows
                // comments.get(0).
                Comment comment = comments.get(position - 1);
                view.setComment(comment);
                return convertView;
            }
        }

        private void loadNextPage() {
            // A cursor of 0 requests the first page; otherwise paging continues after the last
            // loaded comment's cursorId.
            long nextCursorId = 0;
            if (this.comments.size() != 0) {
                Comment last = comments.get(comments.size() - 1);
                nextCursorId = last.cursorId;
            }
            // The moment's newsId is the target whose comments are requested.
            presenter.loadComments(moment.newsId, nextCursorId);
        }
    }
}
