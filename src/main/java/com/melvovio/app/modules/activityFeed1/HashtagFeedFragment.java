package com.melvovio.app.modules.activityFeed1;

import com.melvovio.app.BaseFragment;

/**
 * The feed of one hashtag: a screen of the activity feed module that is not part of this project.
 * Only its name is used, to start it.
 */
public class HashtagFeedFragment extends BaseFragment {
}
