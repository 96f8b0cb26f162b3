package nz.co.alvono.getfita.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.alvono.getfita.R;

/**
 * A list whose header, hidden above the first row, is pulled down from the top of the list; letting
 * go once it is fully shown starts a refresh, which lasts until onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private final View _header;
	private final ImageView _image;
	private final ProgressBar _spinner;
	private final TextView _text;
	private final TextView _lastUpdated;
	private final int _headerHeight;

	private OnRefreshListener _onRefreshListener;
	private int _state = PULL_TO_REFRESH;
	/**
	 * Where the pull began, or -1 when no pull is being tracked.
	 */
	private float _startY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_header = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
		_image = (ImageView) _header.findViewById(R.id.ptr_id_image);
		_spinner = (ProgressBar) _header.findViewById(R.id.ptr_id_spinner);
		_text = (TextView) _header.findViewById(R.id.ptr_id_text);
		_lastUpdated = (TextView) _header.findViewById(R.id.ptr_id_last_updated);
		// Measured once with no limits, so the header takes its natural height before any layout.
		// That height is how far it must be pushed up to hide.
		_header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		_headerHeight = _header.getMeasuredHeight();
		// Not selectable, but it still takes list position 0, so adapter rows start at the header
		// count.
		addHeaderView(_header, null, false);
		showState(PULL_TO_REFRESH, -_headerHeight);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		_onRefreshListener = onRefreshListener;
	}

	/**
	 * The listener gets positions with the header counted out, so position 0 is the first row of
	 * the adapter that was set.
	 */
	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With one header, a tap on list position 3 reaches the listener as 2.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	public void onRefreshComplete() {
		_lastUpdated.setText(getContext().getString(R.string.ptr_last_updated) + new SimpleDateFormat("HH:mm").format(new Date()));
		_lastUpdated.setVisibility(View.VISIBLE);
		showState(PULL_TO_REFRESH, -_headerHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, every touch goes to the list as normal, so no new pull can start
		// before onRefreshComplete().
		if (_state == REFRESHING) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press starts a pull only while the first position is the one shown at the top.
			_startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolling back up to the top during the same gesture starts the pull from there.
			if (_startY < 0 && getFirstVisiblePosition() == 0) {
				_startY = event.getY();
			}
			float pulled = event.getY() - _startY;
			if (_startY >= 0 && pulled > 0) {
				// With a 60 px header, an 80 px pull gives top 20 and release to refresh; a 40 px
				// pull gives -20 and is still a pull. Returning true keeps the list from scrolling
				// during the pull.
				int top = (int) pulled - _headerHeight;
				showState(top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, top);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel counts as a lift, so a gesture cancelled in release state still refreshes.
		case MotionEvent.ACTION_CANCEL:
			_startY = -1;
			if (_state == RELEASE_TO_REFRESH) {
				// The header stays fully shown until onRefreshComplete(), with or without a
				// listener.
				showState(REFRESHING, 0);
				if (_onRefreshListener != null) {
					_onRefreshListener.onRefresh();
				}
				return true;
			}
			showState(PULL_TO_REFRESH, -_headerHeight);
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the header for a state, its top edge top pixels below the top of the list (negative
	 * hides it).
	 */
	private void showState(int state, int top) {
		_state = state;
		// Only the top padding moves; the other paddings stay as inflated.
		_header.setPadding(_header.getPaddingLeft(), top, _header.getPaddingRight(), _header.getPaddingBottom());
		_image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		_image.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		_spinner.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		_text.setText(state == REFRESHING ? R.string.ptr_refreshing : state == RELEASE_TO_REFRESH ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
	}
}
