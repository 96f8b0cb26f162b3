/*
 * Builds the rows of a list that lets a user log one exercise set: an optional note row, one or
 * two input rows chosen by the set's type string, and a final tap row whose double tap hands
 * control to the ActionUser. Each row kind is inflated once and cached in a field, and the inputs
 * change the GFExerciseSet in place through plus/minus buttons, key presses and focus loss. The
 * time row runs a timer that counts up when the set's time is zero and counts down from that time
 * otherwise. The start/pause listener, tick and getTimer share _invalid, _paused, _timeTarget and
 * _pausedTime, and tick reposts itself on a Handler every 500 ms while the timer runs. getTimeView
 * must have run before setTimerValue or setNewTime, since both write to the time text it stores.
 */
package nz.co.alvono.getfita.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.activity.TimeSetActivity;
import nz.co.alvono.getfita.models.GFExerciseSet;

/**
 * Acts as a BaseAdapter whose row count and row types come from _cells, which is built once in the
 * constructor; getItem gives the same exercise for every position, so rows differ only by view
 * type.
 */
public class ExerciseActionAdapter extends BaseAdapter{
    /**
     * Callback to the host; doNext runs after the tap row sees a double tap, once the timer has
     * been marked stopped.
     */
    public interface ActionUser{
        public void doNext();
    }
    /**
     * Exercise type strings matched exactly against GFExerciseSet.getType in the constructor; a
     * type that matches none of them gets only the note and tap rows.
     */
    private final static String REPETITIONS = "repetitions";
    private final static String DISTANCE = "distance";
    private final static String TIME = "time";
    private final static String REPETITIONS_TIME = "time+repetitions";
    private final static String DISTANCE_TIME = "time+distance";
    private final static String REPETITIONS_WEIGHT = "weight+repetitions";
    private final static String WEIGHT_TIME_REPETITIONS = "weight+time+repetitions";
    /**
     * Created in getClickView and given every touch on the tap layout.
     */
    GestureDetector _gestureDetector;
    /**
     * Seconds shown by the timer: elapsed seconds for a count-up, seconds left for a count-down,
     * or the configured time while stopped; tick treats zero on a count-down as time up.
     */
    private long _seconds = 0;
    private Handler _handler = new Handler();
    /**
     * True while the timer is stopped (before a start, after a pause, after time up or after a
     * double tap); while it is true, getTimer shows the configured time and tick does nothing.
     */
    private boolean _invalid = true;
    private EditText _repetitionValue;
    private EditText _weightValue;
    private EditText _distValue;
    private View _repetitionView = null;
    private View _repetitionWeightView = null;
    private View _distanceView = null;
    private View _timeView = null;
    private View _noteView = null;
    private View _clickView = null;
    private TextView _timeText;
    private Button _startBtn;
    /**
     * Set by pause to halt ticking while the host is away, without changing the start/pause state;
     * resume clears it and restarts tick.
     */
    private boolean _paused;
    /**
     * Seconds carried across a pause: elapsed seconds for a count-up, seconds left for a
     * count-down; zero means start from the beginning.
     */
    private long _pausedTime = 0;
    /**
     * Wall-clock milliseconds the timer is measured from: the virtual start for a count-up, or the
     * moment a count-down reaches zero.
     */
    private long _timeTarget;
    /**
     * One entry per list row, in display order; the entry also decides each row's view type.
     */
    private List<ActionTypes> _cells;
    private ActionUser _user;


    /**
     * Start/pause button handler; it switches on _invalid, so the same button both starts and
     * pauses.
     */
    private View.OnClickListener _clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_invalid) {
                _invalid = false;
                _paused = false;
                if(_exercise.getTime() == 0){
                    // Count-up: moving the origin back by the paused seconds makes the elapsed
                    // time go on where it stopped, e.g. 30 paused seconds at time t give an origin
                    // of t minus 30000 ms.
                    _timeTarget = System.currentTimeMillis() - (_pausedTime * 1000);
                } else {
                    // A count-down timer goes on from the seconds left at the last pause, or starts
                    // from the full configured time.
                    _timeTarget = ((_pausedTime > 0 ? _pausedTime : _exercise.getTime()) * 1000L) + System.currentTimeMillis();
                }
                // Starts the 500 ms refresh loop, which ends by itself once _invalid becomes true.
                tick();
                ((Button)v).setText("Pause");
            }
            else{
                // Pause keeps the elapsed seconds of a count-up and the seconds left of a
                // count-down.
                if(_exercise.getTime() == 0){
                    // Integer division drops the part second, so pausing a count-up at 12.8 s
                    // stores 12.
                    _pausedTime = (System.currentTimeMillis() - _timeTarget)/1000;
                } else {
                    _pausedTime = (_timeTarget - System.currentTimeMillis())/1000;
                }
                _invalid = true;
                ((Button)v).setText("Start");
            }
        }
    };

    /**
     * Touch filter for the edit fields: returning true from onDoubleTap makes the touch listener
     * consume the down event of a second tap, so the field does not handle it, while other downs
     * return false and reach the field.
     */
    GestureDetector _swallowDoubleTap = new GestureDetector((Activity) _user, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        // override this method and do not call super
        @Override
        public boolean onDoubleTap(MotionEvent event){
            return true;
        }
    });
    /**
     * Row kinds; the ordinal is the view type returned by getItemViewType, and the number of
     * constants is getViewTypeCount.
     */
    private enum ActionTypes{
        repetition,
        distance,
        weight,
        time,
        repetitionWeight,
        note,
        clicker
    }
    /**
     * The set being edited; every input row writes into it directly.
     */
    private final GFExerciseSet _exercise;
    private final Activity _activity;
    private final Typeface _typeface;
    /**
     * Note text read once at construction; any value that does not equal the empty string, null
     * included, puts a note row at the top.
     */
    private final String _note;


    /**
     * Fills _cells with the note row if there is a note, then the input rows for the type, then
     * the tap row, which is always last. For example "time+distance" gives distance, time,
     * clicker, with note in front when present.
     */
    public ExerciseActionAdapter(Activity activity, GFExerciseSet exercise, Typeface typeface, ActionUser user) {
        _user = user;
        _exercise = exercise;
        _activity = activity;
        _typeface = typeface;
        _note = exercise.getNotes();
        _cells = new ArrayList<>();
        if(!"".equals(_note)){
            _cells.add(ActionTypes.note);
        }
        if(REPETITIONS.equals(exercise.getType())){
            _cells.add(ActionTypes.repetition);
        }
        else if(TIME.equals(exercise.getType())){
            _cells.add(ActionTypes.time);
        }
        else if(DISTANCE.equals(exercise.getType())){
            _cells.add(ActionTypes.distance);
        }
        else if(DISTANCE_TIME.equals(exercise.getType())){
            _cells.add(ActionTypes.distance);
            _cells.add(ActionTypes.time);
        }
        else if(REPETITIONS_WEIGHT.equals(exercise.getType())){
            _cells.add(ActionTypes.repetitionWeight);
        }
        else if(REPETITIONS_TIME.equals(exercise.getType())){
            _cells.add(ActionTypes.repetition);
            _cells.add(ActionTypes.time);
        } else if(WEIGHT_TIME_REPETITIONS.equals(exercise.getType())) {
            _cells.add(ActionTypes.repetitionWeight);
            _cells.add(ActionTypes.time);
        }
        _cells.add(ActionTypes.clicker);
    }

    /**
     * Refreshes the time text and, when a count-down has reached zero, marks the timer stopped,
     * hides the start button and shows the time-up dialog. It then reposts itself after 500 ms;
     * the check at the top ends the loop once _invalid or _paused is set, so the run after time up
     * does nothing.
     */
    private void tick() {
        if(!_invalid && !_paused) {
            _timeText.setText(getTimer());
            // getTimer has just updated _seconds, so zero here means the count-down has run out; a
            // count-up never ends this way.
            if(_exercise.getTime() != 0 && _seconds == 0) {
                _invalid = true;
                try {
                    _startBtn.setText("Start");
                    _startBtn.setVisibility(View.GONE);
                    _timeText.setText("00:00:00");
                    popupTimeUpDialog();
                } catch (Exception e){
                    Log.d("GetFita", "Cannot show popup, activity has ended.");
                }
            }

            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 500);
        }
    }

    /**
     * Halts the tick loop at its next run; the timer's origin is kept, so wall-clock time still
     * passes and resume shows the current value, not the value at the pause.
     */
    public void pause(){
        _paused = true;
    }
    /**
     * Restarts ticking; if the timer is stopped, tick returns at once.
     */
    public void resume(){
        _paused = false;
        tick();
    }


    /**
     * Shows a dialog built from timeup_dialog on a transparent window background; its yes view
     * only dismisses it.
     */
    private void popupTimeUpDialog(){

        View dialogView = LayoutInflater.from(_activity).inflate(R.layout.timeup_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(_activity,android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
        dialog.setView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View btnView = dialogView.findViewById(R.id.yes);

        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public int getCount() {
        return _cells.size();
    }

    /**
     * Every row maps to the same exercise set.
     */
    @Override
    public Object getItem(int position) {
        return _exercise;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ActionTypes.values().length;
    }

    /**
     * Each row kind has its own type, so a recycled convertView only comes back for the same kind.
     */
    @Override
    public int getItemViewType(int position) {
        return _cells.get(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row type is built once and cached in its own field; the list recycles a view only
        // into a row of the type it was built for.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no view to recycle, the row is built by the cached getter for its kind; clicker
            // and any other kind fall to the last branch.
            if(_cells.get(position) == ActionTypes.repetition){
                convertView = getRepetitionView(parent, inflater);
            }
            else if(_cells.get(position) == ActionTypes.distance){
                convertView = getDistanceView(parent, inflater);
            }
            else if(_cells.get(position) == ActionTypes.repetitionWeight){
                convertView = getRepetitionWeightView(parent, inflater);
            }
            else if(_cells.get(position) == ActionTypes.time){
                convertView = getTimeView(parent, inflater);
            }
            else if(_cells.get(position) == ActionTypes.note){
                convertView = getNoteView(parent, inflater);
            }
            else {
                convertView = getClickView(parent, inflater);
            }
        }
        // A non-null convertView is returned unchanged, since each kind has one cached view.
        return convertView;
    }

    /**
     * Builds the tap row once. The rest button is hidden and the tap text centred. onDown returns
     * true so that the detector keeps receiving the rest of each gesture, and a double tap marks
     * the timer stopped and then calls doNext.
     */
    private View getClickView(ViewGroup parent, LayoutInflater inflater) {
        if(null == _clickView) {
            _clickView = inflater.inflate(R.layout.click_cell, parent, false);

            // The context is the ActionUser cast to Activity, so the user passed to the
            // constructor must be an Activity.
            _gestureDetector = new GestureDetector((Activity) _user, new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
                @Override
                public boolean onDoubleTap(MotionEvent event){
                    // Stopping the timer first ends the tick loop before the host moves on.
                    invalidate();
                    _user.doNext();
                    return true;
                }
            });

            View tapLayout = _clickView.findViewById(R.id.tapLayout);
            tapLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result decides whether the touch is consumed.
                    return _gestureDetector.onTouchEvent(event);
                }
            });

            Button restBtn = (Button) _clickView.findViewById(R.id.restBtn);
            restBtn.setVisibility(View.GONE);
            TextView tapTxt = (TextView) _clickView.findViewById(R.id.tapText);
            tapTxt.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        return _clickView;
    }

    /**
     * Marks the timer stopped; tick stops reposting and getTimer shows the configured time again.
     * Button labels and _pausedTime are left as they are.
     */
    public void invalidate(){
        _invalid = true;
    }


    /**
     * Builds the repetitions-and-weight row once, fills both fields from the exercise, and wires
     * the up/down buttons and the edit listeners. It shares _repetitionValue with
     * getRepetitionView, but the constructor never puts both rows in one list, so only one of them
     * sets that field.
     */
    private View getRepetitionWeightView(ViewGroup parent, LayoutInflater inflater) {
        if(null == _repetitionWeightView) {
            Log.d("GetFita-debug", "Created new reps/weight cell");
            _repetitionWeightView = inflater.inflate(R.layout.repetition_weight_cell, parent, false);
            _repetitionValue = (EditText) _repetitionWeightView.findViewById(R.id.repsTxtEdit);
            _weightValue = (EditText) _repetitionWeightView.findViewById(R.id.weightTxtEdit);

            if (null != _typeface) {
                _repetitionValue.setTypeface(_typeface);
                _weightValue.setTypeface(_typeface);
            }
            _repetitionValue.setText(Integer.toString(_exercise.getRepetitions()));
            TextView txt = (TextView) _repetitionWeightView.findViewById(R.id.repsTxt);

            // fewer than one repetition is shown as "max repetitions"
            if (_exercise.getRepetitions() < 1) {
                txt.setText("max repetitions");
            } else if (_exercise.getRepetitions() != 1) {
                txt.setText(txt.getText() + "s");
            } else {
                txt.setText(txt.getText());
            }

            setupRepsListeners();
            _weightValue.setText(Double.toString(_exercise.getWeight()));
            TextView unitTxt = (TextView) _repetitionWeightView.findViewById(R.id.weightUnitTxt);
            // The unit is singular only for a weight of exactly 1; the s is appended to the unit
            // string passed to Units.unit, not to its result.
            if(_exercise.getWeight() == 1) {
                unitTxt.setText(Units.unit(_exercise.getWeightUnit()));
            }
            else{
                unitTxt.setText(Units.unit(_exercise.getWeightUnit() + "s"));
            }

            setupWeightListeners();

            ImageButton repsUpBtn = (ImageButton) _repetitionWeightView.findViewById(R.id.repsUp2Btn);
            ImageButton repsDownBtn = (ImageButton) _repetitionWeightView.findViewById(R.id.repsDown2Btn);
            repsUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Up adds one with no upper bound and writes the new count back to the field.
                    _exercise.setRepetitions(_exercise.getRepetitions()+1);
                    _repetitionValue.setText(Integer.toString(_exercise.getRepetitions()));
                }
            });
            repsDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int val = _exercise.getRepetitions();
                    // Down buttons stop at zero.
                    if(val > 0) {
                        _exercise.setRepetitions(val - 1);
                        _repetitionValue.setText(Integer.toString(_exercise.getRepetitions()));
                    }
                }
            });

            ImageButton weightUpBtn = (ImageButton) _repetitionWeightView.findViewById(R.id.weightUpBtn);
            ImageButton weightDownBtn = (ImageButton) _repetitionWeightView.findViewById(R.id.weightDownBtn);
            weightUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Weight moves in steps of 0.5; down is clamped at zero, so 0.3 goes to 0.0
                    // rather than below.
                    _exercise.setWeight(_exercise.getWeight() + 0.5);
                    _weightValue.setText(Double.toString(_exercise.getWeight()));
                }
            });
            weightDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double val = _exercise.getWeight();
                    if(val > 0) {
                        _exercise.setWeight(Math.max(0, val - 0.5));
                        _weightValue.setText(Double.toString(_exercise.getWeight()));
                    }
                }
            });

        }
        return _repetitionWeightView;
    }
    /**
     * Builds the repetitions-only row once, with the same label, step and edit rules as the
     * repetitions half of getRepetitionWeightView but with different view ids.
     */
    private View getRepetitionView(ViewGroup parent, LayoutInflater inflater) {
        if(null == _repetitionView) {
            _repetitionView = inflater.inflate(R.layout.repetition_cell, parent, false);
            _repetitionValue = (EditText) _repetitionView.findViewById(R.id.repsTxtValue);
            if (null != _typeface) {
                _repetitionValue.setTypeface(_typeface);
            }
            _repetitionValue.setText(Integer.toString(_exercise.getRepetitions()));
            TextView txt = (TextView) _repetitionView.findViewById(R.id.repsTxt);

            // fewer than one repetition is shown as "max repetitions"
            if (_exercise.getRepetitions() < 1) {
                txt.setText("max repetitions");
            } else if (_exercise.getRepetitions() != 1) {
                txt.setText(txt.getText() + "s");
            } else {
                txt.setText(txt.getText());
            }

            setupRepsListeners();

            ImageButton repsUpBtn = (ImageButton) _repetitionView.findViewById(R.id.repsUpBtn);
            ImageButton repsDownBtn = (ImageButton) _repetitionView.findViewById(R.id.repsDownBtn);
            repsUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _exercise.setRepetitions(_exercise.getRepetitions()+1);
                    _repetitionValue.setText(Integer.toString(_exercise.getRepetitions()));
                }
            });
            repsDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int val = _exercise.getRepetitions();
                    if(val > 0) {
                        _exercise.setRepetitions(val - 1);
                        _repetitionValue.setText(Integer.toString(_exercise.getRepetitions()));
                    }
                }
            });
        }
        return _repetitionView;
    }

    /**
     * Builds the distance row once; distance moves in steps of 1.0 and down is clamped at zero,
     * e.g. 0.4 goes to 0.0. The unit label is singular only for exactly 1.0.
     */
    private View getDistanceView(ViewGroup parent, LayoutInflater inflater) {
        if(null == _distanceView) {
            _distanceView = inflater.inflate(R.layout.distance_cell, parent, false);
            _distValue = (EditText) _distanceView.findViewById(R.id.distanceTxtEdit);
            if (null != _typeface) {
                _distValue.setTypeface(_typeface);
            }
            _distValue.setText(Double.toString(_exercise.getDistance()));
            TextView txt = (TextView) _distanceView.findViewById(R.id.unitsTxt);
            txt.setText(Units.unit(_exercise.getDistanceUnit() + ((_exercise.getDistance() == 1.0) ? "":"s")));

            setupDistanceListeners();
            ImageButton distUpBtn = (ImageButton) _distanceView.findViewById(R.id.distUpBtn);
            ImageButton distDownBtn = (ImageButton) _distanceView.findViewById(R.id.distDownBtn);
            distUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _exercise.setDistance(_exercise.getDistance()+1.0);
                    _distValue.setText(Double.toString(_exercise.getDistance()));
                }
            });
            distDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double val = _exercise.getDistance();
                    if(val > 0.0) {
                        _exercise.setDistance(Math.max(0, val - 1.0));
                        _distValue.setText(Double.toString(_exercise.getDistance()));
                    }
                }
            });

        }
        return _distanceView;
    }

    /**
     * Builds the time row once and stores its text and start button in fields used by tick, the
     * click listener and setTimerValue. With a configured time the row counts down and its
     * disclosure image is hidden; with zero time, tapping the row stops the timer, resets the
     * button label and opens TimeSetActivity for a result with request code 1, passing the current
     * seconds as time.
     */
    private View getTimeView(ViewGroup parent, LayoutInflater inflater) {
        if(null == _timeView) {
            _timeView = inflater.inflate(R.layout.time_cell, parent, false);
            TextView timeTxt = ((TextView) _timeView.findViewById(R.id.timeTxt));
            if(null != _typeface){
                timeTxt.setTypeface(_typeface);
            }
            // Stored before setTimerValue below, which writes to _timeText.
            _timeText = timeTxt;
            timeTxt.setText(getTimer());
            if(_exercise.getTime() != 0) {
                _timeView.findViewById(R.id.disclosureImg).setVisibility(View.INVISIBLE);
                setTimerValue(_exercise.getTime());
            }
            else{
                _timeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_activity, TimeSetActivity.class);

                        intent.putExtra("time", _seconds);
                        _invalid = true;
                        _startBtn.setText("Start");
                        _activity.startActivityForResult(intent, 1);
                        _activity.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                    }
                });
            }

            // Looked up after the row click handler is set, which works because that handler only
            // runs on a later tap.
            _startBtn = (Button) _timeView.findViewById(R.id.timerStartBtn);
            _startBtn.setOnClickListener(_clickListener);
        }
        return _timeView;
    }

    private View getNoteView(ViewGroup parent, LayoutInflater inflater) {
        if(null == _noteView) {
            _noteView = inflater.inflate(R.layout.note_cell, parent, false);
            TextView noteTxt = ((TextView) _noteView.findViewById(R.id.noteTxt));
            if(null != _typeface){
                noteTxt.setTypeface(_typeface);
            }
            noteTxt.setText(_note);
        }
        return _noteView;
    }

    /**
     * Formats _seconds as HH:mm:ss by treating it as an offset from the epoch in UTC, so no local
     * zone shift applies; the hour field wraps after 24, so 90000 seconds shows as 01:00:00.
     */
    private String getTimer() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat hr = new SimpleDateFormat("HH:mm:ss");
        hr.setTimeZone(tz);

        if(!_invalid) {
            // Count-up gives elapsed seconds since the origin; count-down gives the seconds left,
            // rounded up and clamped at zero.
            if(_exercise.getTime() == 0){
                _seconds = (System.currentTimeMillis() - _timeTarget)/1000;
            } else {
                // Example: 2400 ms left gives ceil(2.4) = 3, so the display reaches zero only when
                // the time has fully run out.
                _seconds = (long) Math.ceil((_timeTarget - System.currentTimeMillis()) / 1000.0);
            }

            if(_seconds < 0){
                _seconds = 0;
            }
        }
        else{
            // Stopped: show the configured time, which is zero for a count-up.
            _seconds = _exercise.getTime();
        }

        return hr.format(new Date(_seconds * 1000));
    }

    /**
     * Sets _seconds and redraws, but getTimer recomputes _seconds from the timer state, so the
     * text shows that result; while stopped it is the configured time.
     */
    public void setTimerValue(long timer){

        _seconds = timer;
        _timeText.setText(getTimer());
    }

    /**
     * Writes the given seconds to the time text in the same HH:mm:ss UTC form without changing
     * _seconds or the timer state; the time row must already be built.
     */
    public void setNewTime(long timer){
        TimeZone tz = TimeZone.getTimeZone("UTC");

        SimpleDateFormat hr = new SimpleDateFormat("HH:mm:ss");
        hr.setTimeZone(tz);

        _timeText.setText(hr.format(new Date(timer * 1000)));
    }

    /**
     * Wires the repetitions field. Leaving the field saves a positive whole number and ignores
     * anything else. Every key event parses the text again: a positive value is saved, zero or
     * less restores the saved count, and text that does not parse sets the count to 1 and writes
     * it back unless the field is empty, so the field can be cleared to type again.
     */
    private void setupRepsListeners(){
        _repetitionValue.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if(!hasFocus){
                    try {
                        int repVal = Integer.parseInt(_repetitionValue.getText().toString());
                        if(repVal > 0){
                            _exercise.setRepetitions(repVal);
                        }
                    } catch (NumberFormatException e){
                        //Expect this to happen.
                    }
                }

            }
        });

        // Handle ENTER key pressed
        _repetitionValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent event) {
                try {
                    int repVal = Integer.parseInt(_repetitionValue.getText().toString());
                    if(repVal > 0){
                        _exercise.setRepetitions(repVal);
                    } else {
                        _repetitionValue.setText("" + _exercise.getRepetitions());
                    }
                } catch (NumberFormatException e){
                    _exercise.setRepetitions(1);
                    if(!_repetitionValue.getText().toString().isEmpty()){
                        _repetitionValue.setText("" + _exercise.getRepetitions());
                    }
                }
                // Enter is handled only on key release, after the parse above has already saved
                // the value; returning false lets the field still handle the key.
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    _repetitionValue.setText("" + _exercise.getRepetitions());
                    _repetitionValue.setCursorVisible(false);
                    InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_repetitionValue.getWindowToken(), 0);
                }
                return false;
            }
        });

        _repetitionValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches show the cursor again after Enter has hidden it.
                _repetitionValue.setCursorVisible(true);
                return _swallowDoubleTap.onTouchEvent(event);
            }
        });
    }

    /**
     * Same scheme for weight, parsed as a double: a positive value is saved, and text that does
     * not parse sets the weight to 1.0 and shows it unless the field is empty. On a key event a
     * value of zero or less leaves the text and the saved weight unchanged until Enter writes the
     * saved weight back.
     */
    private void setupWeightListeners(){
        _weightValue.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if(!hasFocus){
                    try {
                        double weightVal = Double.parseDouble(_weightValue.getText().toString());
                        if(weightVal > 0){
                            _exercise.setWeight(weightVal);
                        }
                    } catch (NumberFormatException e){
                        //Expect this to happen.
                    }
                }

            }
        });

        // Handle ENTER key pressed
        _weightValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    double weightVal = Double.parseDouble(_weightValue.getText().toString());
                    if(weightVal > 0){
                        _exercise.setWeight(weightVal);
                    }
                } catch (NumberFormatException e){
                        _exercise.setWeight(1);
                        if(!_weightValue.getText().toString().isEmpty()){
                            _weightValue.setText("" + _exercise.getWeight());
                        }
                }
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    _weightValue.setText("" + _exercise.getWeight());
                    _weightValue.setCursorVisible(false);
                    InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_weightValue.getWindowToken(), 0);
                }
                return false;
            }
        });
        _weightValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _weightValue.setCursorVisible(true);
                return _swallowDoubleTap.onTouchEvent(event);
            }
        });
    }

    /**
     * Same scheme for distance: positive values are saved, text that does not parse sets the
     * distance to 1.0 unless the field is empty, and Enter on release shows the saved distance,
     * hides the cursor and closes the keyboard.
     */
    private void setupDistanceListeners(){
        _distValue.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if(!hasFocus){
                    try {
                        double distVal = Double.parseDouble(_distValue.getText().toString());
                        if(distVal > 0){
                            _exercise.setDistance(distVal);
                        }
                    } catch (NumberFormatException e){
                        //Expect this to happen.
                    }
                }

            }
        });

        // Handle ENTER key pressed
        _distValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    double distVal = Double.parseDouble(_distValue.getText().toString());
                    if(distVal > 0){
                        _exercise.setDistance(distVal);
                    }
                } catch (NumberFormatException e){
                    _exercise.setDistance(1);
                    if(!_distValue.getText().toString().isEmpty()){
                        _distValue.setText("" + _exercise.getDistance());
                    }
                }
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    _distValue.setCursorVisible(false);
                    _distValue.setText("" + _exercise.getDistance());
                    InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_distValue.getWindowToken(), 0);
                }
                return false;
            }
        });
        _distValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _distValue.setCursorVisible(true);
                return _swallowDoubleTap.onTouchEvent(event);
            }
        });

    }
}
