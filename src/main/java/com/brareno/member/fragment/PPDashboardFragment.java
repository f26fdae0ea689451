/*
 * Shows the signed-in member's dashboard: identity, guest or member controls, SDK version,
 * contact-friend management and publisher info. onViewCreated binds views and finishes at once
 * when nobody is logged in. Otherwise it draws what the cached login member allows and, on a fresh
 * start, runs the combined request from getTask, whose map result reaches onSuccess. onSuccess
 * stores the refreshed member, redraws, and builds the friend section through setContacts, whose
 * fields let delete and re-export callbacks flip flags and redraw. Login, logout and unregister
 * return a PPAccount under "value" with RESULT_OK and finish.
 */
package com.brareno.member.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.Contact;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.task.PPWorkTask;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPFriendApi;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.api.model.AppPublisher;
import com.brareno.member.api.model.FriendsCheck;
import com.brareno.member.api.model.Member;
import com.brareno.member.api.model.OAuthProviderResult;
import com.brareno.member.dialog.PPProfilePhoneDialog;
import com.brareno.member.fragment.login.PPUnregisterPmangFragment;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;

import java.util.Locale;
import java.util.Map;

public class PPDashboardFragment extends PPTaskFragment<Map<String, Object>> {

	/**
	 * Source of the login member for every view; onSuccess writes the refreshed member back
	 * through the PPAuthImpl cast.
	 */
	private final PPAuth auth = PPAuth.Factory.getInstance();

	private LinearLayout llFriend, llPhone;
	private LinearLayout groupAllDelete, groupContactsDelete, groupGameDelete, groupContactsResearch;
	private Button btnFriendsAllDelete, btnFriendsContacts, btnFriendsGameDelete, btnFriendsResearch;
	private TextView tvPhone, tvCopyright;

	/**
	 * friendsCheck and contact hold the last arguments passed to setContacts and stay null until
	 * the request returns friend data.
	 */
	private FriendsCheck friendsCheck;
	private Contact contact;

	@Override
	protected int getContentLayout() {
		return R.layout.pp_frag_dashboard;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.pp_dashboard);
	}

	@Override
	protected PPWorkTask<?, ?> getTask() {
		// onSuccess reads "memberInfo", "friendsCheck" and "publisher" from this request's map
		// result.
		return PPMemberApi.requestFriendCheckAndMemberInfoAndSsoToken(ppCallback);
	}

	@Override
	public boolean isCloseButtonVisible() {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		llFriend = view.findViewById(R.id.pp_ll_friend);
		llPhone = view.findViewById(R.id.pp_ll_phone);
		tvPhone = view.findViewById(R.id.pp_tv_phone);
		groupAllDelete = view.findViewById(R.id.pp_ll_group_all_delete);
		btnFriendsAllDelete = view.findViewById(R.id.pp_btn_friends_all_delete);
		groupContactsDelete = view.findViewById(R.id.pp_ll_group_contacts_delete);
		btnFriendsContacts = view.findViewById(R.id.pp_btn_friends_contacts);
		groupGameDelete = view.findViewById(R.id.pp_ll_group_game_delete);
		btnFriendsGameDelete = view.findViewById(R.id.pp_btn_friends_game_delete);
		groupContactsResearch = view.findViewById(R.id.pp_ll_group_contacts_research);
		btnFriendsResearch = view.findViewById(R.id.pp_btn_friends_research);
		tvCopyright = view.findViewById(R.id.pp_tv_copyright);

		// initialize views (always displayed)
		if (auth.getLoginMember() == null) {
			// setProfile would dereference a null member, so the screen closes before anything is
			// drawn.
			finish();
			return;
		}
		setProfile(view);
		setUserTypeView(view);
		setVersion(view);
		// initialize views (displayed when callback returns)
		if (savedInstanceState == null) {
			// Skipped when restoring state, so a configuration change does not issue the request
			// again from here.
			onTaskLoad();
		}
	}

	@Override
	protected void onSuccess(Map<String, Object> result) {
		Member member = (Member) result.get("memberInfo");
		// Without member info the screen keeps what was drawn from the cached member, and friend
		// and publisher data are ignored as well.
		if (member == null) {
			return;
		}

		// refresh views (displayed when valid successful data)
		((PPAuthImpl) auth).setLoginMember(member);
		setProfile(requireView());
		setUserTypeView(requireView());

		FriendsCheck friendsCheck = (FriendsCheck) result.get("friendsCheck");
		// The friend section needs both the check flags and the member's contact; if either is
		// missing, setContacts is not called.
		if (friendsCheck != null && member.getContact() != null) {
			setContacts(friendsCheck, member.getContact());
		}

		AppPublisher publisher = (AppPublisher) result.get("publisher");
		if (publisher != null) {
			setPublisher(requireView(), publisher);
			tvCopyright.setText(publisher.getCopyRight());
		}
		// Shown even without publisher data, in which case it keeps whatever text it already had.
		tvCopyright.setVisibility(View.VISIBLE);
	}

	private void setProfile(View view) {
		Member member = auth.getLoginMember();

		TextView tvId = view.findViewById(R.id.pp_tv_id);
		// Guests show their numeric member id under a member-number label, e.g. id 12345 shows as
		// "12345"; other members show their email.
		if (member.getAnonymousYn() == YN.Y) {
			// set id guide in case of guest
			TextView tvIdGuide = view.findViewById(R.id.pp_tv_id_guide);
			tvIdGuide.setText(R.string.pp_member_number);

			tvId.setText(String.format(Locale.getDefault(), "%d", member.getMemberId()));
		} else {
			tvId.setText(member.getEmail());
		}
	}

	private void setUserTypeView(View view) {
		// Guests get a login button that merges the guest account and have the logout button
		// hidden; other members get a logout button instead.
		if (auth.getLoginMember().getAnonymousYn() == YN.Y) {
			View btnLogin = view.findViewById(R.id.pp_btn_login);
			btnLogin.setVisibility(View.VISIBLE);
			btnLogin.setOnClickListener(v -> {
				PPMember.Factory.getInstance().merge(requireActivity(), new PPCallback<PPAccount>() {

					@Override
					public void onSuccess(PPAccount result) {
						setResult(Activity.RESULT_OK, new Intent().putExtra("value", result));
						finish();
					}
				});
			});
			view.findViewById(R.id.pp_tv_login_guide).setVisibility(View.VISIBLE);
			view.findViewById(R.id.pp_btn_logout).setVisibility(View.GONE);
		} else {
			Button btnLogout = view.findViewById(R.id.pp_btn_logout);
			btnLogout.setText(R.string.pp_logout);
			btnLogout.setOnClickListener(v -> {
				PPCallbackDialog<OAuthProviderResult> dialog = new PPCallbackDialog<OAuthProviderResult>(context, null) {

					@Override
					public void onSuccess(OAuthProviderResult result) {
						// Logout is offered when SSO is "N" or the provider is not "kakao"; a
						// "kakao" provider with any other SSO value ends here without a dialog.
						if ("N".equals(result.getSsoYn()) || !"kakao".equals(result.getProvider())) {
							String message;
							Member member = auth.getLoginMember();
							// Falls back to a generic confirmation text when no nickname is
							// available.
							if (member != null && member.getNickname() != null) {
								message = getString(R.string.pp_dashboard_logout_confirm, member.getNickname());
							} else {
								message = getString(R.string.pp_dashboard_logout_confirm_defense);
							}
							onLogout(message);
						}
					}

					@Override
					public void onFail(PPException e) {
						PPDashboardFragment.this.onFail(e);
					}
				};

				PPWorkTask<OAuthProviderResult, PPCallback<OAuthProviderResult>> task = PPLoginSnsApi.requestProviderBySSO(dialog);
				dialog.setTask(task);
			});
		}
		// Opens PPActivity hosting PPUnregisterPmangFragment, using the request code returned by
		// registering the callback; that callback's success returns PPAccount(true) and finishes.
		view.findViewById(R.id.pp_btn_unregister).setOnClickListener(v -> {
			FragmentActivity currentActivity = requireActivity();
			Intent intent = new Intent(currentActivity, PPActivity.class);
			intent.putExtra("content", PPUnregisterPmangFragment.class.getName());
			currentActivity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Boolean, Object>(null) {
				@Override
				public void onSuccess(Object result) {
					setResult(Activity.RESULT_OK, new Intent().putExtra("value", new PPAccount(true)));
					finish();
				}
			}));
		});
	}

	/**
	 * Redraws the friend section from the flags and is called again after each delete or export.
	 * Its arguments are stored in the fields for those callbacks, and every listener is reassigned
	 * on each call.
	 */
	private void setContacts(final FriendsCheck friendsCheck, final Contact contact) {
		this.friendsCheck = friendsCheck;
		this.contact = contact;
		llFriend.setVisibility(View.VISIBLE);
		// Phone number
		if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
			llPhone.setVisibility(View.VISIBLE);
			llPhone.setOnClickListener(v -> new PPProfilePhoneDialog(context, new PPCallback<String>() {
				@Override
				public void onSuccess(String result) {
					tvPhone.setText(result);
				}
			}).show());
			tvPhone.setText(contact.getPhoneNumber());
		}

		boolean isExistFriends = friendsCheck.isExistContactFriends();
		boolean isExistPlayingFriends = friendsCheck.isExistPpFriends();

		// delete all friends
		groupAllDelete.setVisibility((isExistFriends || isExistPlayingFriends) ? View.VISIBLE : View.GONE);
		// The all-delete group shows when either kind of friend exists. Deleting passes (true,
		// true) and clears both flags, so the redraw hides all three delete groups.
		btnFriendsAllDelete.setOnClickListener(v -> PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_refresh_all_message),
				R.string.pp_btn_confirm, (dialog, which) -> {
					// Cancel only closes the confirmation; no request is sent.
					if (DialogInterface.BUTTON_NEGATIVE == which) {
						return;
					}

					PPCallbackDialog<Boolean> deleteDialog = new PPCallbackDialog<Boolean>(context, null) {
						@Override
						public void onSuccess(Boolean aBoolean) {
							friendsCheck.setExistContactFriends(false);
							friendsCheck.setExistPpFriends(false);
							setContacts(friendsCheck, contact);
						}

						@Override
						public void onFail(PPException e) {
							PPDashboardFragment.this.onFail(e);
						}
					};

					PPWorkTask<Boolean, PPCallback<Boolean>> task = PPFriendApi.requestFriendsDelete(true, true, deleteDialog);
					deleteDialog.setTask(task);
				}));


		groupContactsDelete.setVisibility((isExistFriends) ? View.VISIBLE : View.GONE);
		btnFriendsContacts.setOnClickListener(v -> PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_contact_delete_message),
				R.string.pp_btn_confirm, (dialog, which) -> {
					if (DialogInterface.BUTTON_NEGATIVE == which) {
						return;
					}

					PPCallbackDialog<Boolean> deleteDialog = new PPCallbackDialog<Boolean>(context, null) {

						@Override
						public void onSuccess(Boolean aBoolean) {
							friendsCheck.setExistContactFriends(false);
							setContacts(friendsCheck, contact);
						}

						@Override
						public void onFail(PPException e) {
							PPDashboardFragment.this.onFail(e);
						}
					};

					// Passes (false, true) and on success clears only the contact-friend flag,
					// hiding the contact-delete group; the all-delete group stays while pp friends
					// remain.
					PPWorkTask<Boolean, PPCallback<Boolean>> task = PPFriendApi.requestFriendsDelete(false, true, deleteDialog);
					deleteDialog.setTask(task);
				}));

		// delete playing friends
		groupGameDelete.setVisibility((isExistPlayingFriends) ? View.VISIBLE : View.GONE);
		btnFriendsGameDelete.setOnClickListener(v -> PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_friends_game_delete_message),
				R.string.pp_btn_confirm, (dialog, which) -> {
					if (DialogInterface.BUTTON_NEGATIVE == which) {
						return;
					}

					PPCallbackDialog<Boolean> deleteDialog = new PPCallbackDialog<Boolean>(context, null) {
						@Override
						public void onSuccess(Boolean aBoolean) {
							friendsCheck.setExistPpFriends(false);
							setContacts(friendsCheck, contact);
						}

						@Override
						public void onFail(PPException e) {
							PPDashboardFragment.this.onFail(e);
						}
					};
					// Passes (true, false) and on success clears only the pp-friends flag.
					PPWorkTask<Boolean, PPCallback<Boolean>> task = PPFriendApi.requestFriendsDelete(true, false, deleteDialog);
					deleteDialog.setTask(task);
				}));

		// Re-export is offered whenever the section has been built.
		groupContactsResearch.setVisibility(View.VISIBLE);
		btnFriendsResearch.setOnClickListener(v -> exportContacts());
	}

	private void setVersion(View view) {
		TextView tvVersion = view.findViewById(R.id.pp_tv_version);
		tvVersion.setText(PPBase.Factory.getInstance().getSdkVersion());
	}

	private void setPublisher(View view, AppPublisher publisher) {
		View llPublisher = view.findViewById(R.id.pp_ll_publisher);
		// The publisher block appears only when the present string is non-empty; its link text is
		// underlined and opens the company info URL.
		if (publisher.getPresentString() != null && !TextUtils.isEmpty(publisher.getPresentString())) {
			llPublisher.setVisibility(View.VISIBLE);
			TextView tvPublisher = view.findViewById(R.id.pp_tv_publisher);
			tvPublisher.setText(publisher.getPresentString());
			TextView tvPublisherLink = view.findViewById(R.id.pp_tv_publisher_link);
			tvPublisherLink.setText(publisher.getCompanyInfoLinkString());
			tvPublisherLink.setPaintFlags(tvPublisherLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvPublisherLink.setOnClickListener(v -> PPWebUtil.openUrlView(context, publisher.getCompanyInfoLinkUrl()));
		} else {
			llPublisher.setVisibility(View.GONE);
		}
	}

	private void exportContacts() {
		PPMember.Factory.getInstance().exportContacts(requireActivity(), new PPCallback<Long>() {
			@Override
			public void onSuccess(Long value) {
				// Success sets the contact-friend flag and redraws only if setContacts has already
				// run; before that the fields are still null and nothing changes.
				if (friendsCheck != null && contact != null) {
					friendsCheck.setExistContactFriends(true);
					setContacts(friendsCheck, contact);
				}
			}

			@Override
			public void onFail(PPException e) {
				// A cancelled picker (PPCancelException) is silent; other failures go to onFail.
				if (e instanceof PPCancelException) {
					return;
				}
				PPDashboardFragment.this.onFail(e);
			}
		});
	}

	private void onLogout(String message) {
		// Only the positive choice, labelled with the logout string, runs the logout task; its
		// success returns PPAccount(true) and finishes.
		PPDialogUtil.makeConfirmWithCancelDialog(context, 0, message, Gravity.CENTER, R.string.pp_logout, 0, (dialog, which) -> {
			if (DialogInterface.BUTTON_NEGATIVE == which) {
				return;
			}

			PPCallbackDialog<Boolean> logoutDialog = new PPCallbackDialog<Boolean>(context, null) {
				@Override
				public void onSuccess(Boolean result) {
					setResult(Activity.RESULT_OK, new Intent().putExtra("value", new PPAccount(true)));
					finish();
				}

				@Override
				public void onFail(PPException e) {
					PPDashboardFragment.this.onFail(e);
				}
			};
			PPWorkTask<Boolean, PPCallback<Boolean>> task = PPMember.Factory.getInstance().logout(requireActivity(),
				logoutDialog);
			logoutDialog.setTask(task);
		});
	}
}
