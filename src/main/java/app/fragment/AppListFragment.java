package app.fragment;

/**
 * First home tab for a parent and for a bound child on a normal channel: the day's app list with
 * usage, read from the server. It is the records page with its parent parts (scan to add a kid,
 * stale upload notice).
 */
public class AppListFragment extends AppRecordsFragment {
}
