package com.brareno.member.fragment.transform;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;

/**
 * A guest whose identity has pmang ids (under the limit) logs in to one of them, which it then
 * becomes.
 */
public class PPMergeTransformFragment extends PPTransformAbstractFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_login_exist);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvGuide = view.findViewById(R.id.pp_tv_approve_exceeded_guide);
        tvGuide.setText(getString(R.string.pp_login_approve_exceeded_count_guide, authInfo.getPmangids().size(), authInfo.getLimitCount()));
    }
}
