package com.brareno.member.fragment.login;

import com.brareno.R;

/**
 * A guest with no pmang id on its identity logs in to a pmang id (or signs up), which it then
 * becomes.
 */
public class PPLoginTransformFragment extends PPLoginFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_login_transform);
    }
}
