/*
 * Shows a forum account screen as two cards built from the forum session for one module: an
 * account card with sign-in, sign-up, messages, conversations, profile and sign-out rows, and a
 * forum card with people and statistics rows. onCreate stores the application context, then
 * onActivityCreated reads the module id, fetches the session, hides both cards and starts
 * LoadAccountTask. That task loads the forum configuration if it is missing and signs in with held
 * or stored credentials when there is no user. Back on the main thread it builds fresh cards from
 * the session, shows them, rebuilds the options menu and fades out the progress bar. Row clicks
 * and search submissions start other forum activities, each carrying the module id.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.forum.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorReporter;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.noticias.anime.app.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the search view's listeners so that a submitted query is handed to a separate search
 * activity instead of being handled in place.
 */
public final class ForumAccountFragment extends BaseFragment
  implements SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
  /**
   * Set in onCreate and used by every card, task and menu method for the config, the forum manager
   * and the credential store, so onCreate must run before any of them.
   */
  protected ApplicationContext appContext;
  /**
   * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every launched
   * activity and to each forum manager call.
   */
  protected long moduleId;
  /**
   * Assigned each time the options menu is created; onQueryTextSubmit collapses it, which relies
   * on the menu having been built first.
   */
  protected MenuItem searchItem = null;
  private SearchView searchView;
  /**
   * Shared state that the card rows, the header title and the search item's visibility are all
   * derived from at the moment they are built.
   */
  private ForumSession session;
  
  @Override
public final boolean onQueryTextSubmit(String query) {
	    // Returning true below tells the SearchView that the submit was handled, so it does not
	    // also fire its own search intent.
	    Intent intent = new Intent(appContext, ForumSearchActivity.class);
	    intent.putExtra("ARG_MODULE_ID", moduleId);
	    intent.putExtra("ARG_SEARCH_QUERY", query);
	    getActivity().startActivity(intent);
	    
	    // Collapsing closes the search field, so the toolbar is back to normal when the user
	    // returns from the search screen.
	    searchItem.collapseActionView();
	return true;
}
  
  @Override
public final boolean onQueryTextChange(String newText) {
	// False leaves text changes to the SearchView's default handling; no live filtering is done.
	return false;
}

  @Override
public final boolean onClose() {
	// False lets the SearchView carry out its default close behaviour.
	return false;
}
  
  /**
   * Header and rows are computed once, when init() runs, so a change in sign-in state only appears
   * after LoadAccountTask builds a new card.
   */
  public final class AccountCardList extends CardWithList {
	  private List<CardWithList.ListObject> items;
	  
	    public AccountCardList(Context context) {
	      super(context);
	    }
	   
	    @Override
	    protected final CardHeader initCardHeader() {
	      AccountHeaderCard header = new AccountHeaderCard(getContext());
	      // A signed-in user with a non-empty user name gets that name and avatar URL in the
	      // header; otherwise the generic title is used and avatarUrl stays null, which later
	      // selects a default avatar.
	      if ((session.isSignedIn()) && !(TextUtils.isEmpty(session.user.userName))) {
	        header.setTitle(session.user.userName);
	        header.avatarUrl = session.user.avatarUrl;
	      }
	      else {
	        header.setTitle(getString(R.string.account));
	      }
	      return header;
	    }
	    
	    @Override
	    protected final void initCard() {
	      // Turns off the card library's empty-view placeholder.
	      setUseEmptyView(false);
	    }
	    
	    @Override
	    public final View setupChildView(CardWithList.ListObject cardObject, View convertView)
	    {
	      // Both the dark and light child layouts chosen by getChildLayoutId must contain
	      // row_label, row_value and the icon id, or these lookups return null.
	      TextView label = convertView.findViewById(R.id.row_label);
	      TextView value = convertView.findViewById(R.id.row_value);
	      ImageView icon = convertView.findViewById(android.support.v4.R.id.icon);
	      // The cast holds because initChildren adds only AccountListItem objects to this card.
	      AccountListItem item = (AccountListItem)cardObject;
	      label.setText(item.label);
	      value.setText(item.value);
	      icon.setImageResource(item.iconRes);
	      // Every icon gets the same blue tint at alpha 200 of 255 (RGB 60, 178, 239), whatever
	      // the theme.
	      icon.setColorFilter(Color.argb(200, 60, 178, 239));
	      return convertView;
	    }
	    
	    @Override
	    public final int getChildLayoutId()
	    {
	      // Only the exact string "DARK" selects the dark layout; any other value, including
	      // "dark", falls back to light.
	      if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
	        return R.layout.forum_account_cardwithlist_item_dark;
	      }
	      return R.layout.forum_account_cardwithlist_item_light;
	    }
	    
	    @Override
	    protected final List<CardWithList.ListObject> initChildren()
	    {
	      // Rows are added in a fixed order. A guest sees Sign in, then Sign up if enabled. A
	      // signed-in user sees Messages and Conversations when the session supports them, then
	      // Profile and Sign out. For example, a signed-in user on a forum that supports
	      // conversations but not messages gets Conversations, Profile, Sign out.
	      items = new ArrayList<CardWithList.ListObject>();
	      if (!session.isSignedIn())
	      {
	        AccountListItem item = new AccountListItem(this);
	        item.label = getString(R.string.sign_in);
	        item.tag = "SIGNIN";
	        item.iconRes = R.drawable.ic_person_grey600_18dp;
	        items.add(item);
	      }
	      // The null checks cover a forum configuration that failed to load; in that case sign-up
	      // is not offered, and only the exact value "1" enables it.
	      if ((!session.isSignedIn()) && (session.forumConfig != null && session.forumConfig.signUpEnabled != null
	              && session.forumConfig.signUpEnabled.equals("1")))
	      {
	        AccountListItem item = new AccountListItem(this);
	        item.label = getString(R.string.sign_up);
	        item.tag = "SIGNUP";
	        item.iconRes = R.drawable.ic_person_grey600_18dp;
	        items.add(item);
	      }
	      if ((session.isSignedIn()) && (session.supportsMessages()))
	      {
	        AccountListItem item = new AccountListItem(this);
	        item.label = getString(R.string.messages);
	        item.tag = "MESSAGE";
	        item.iconRes = R.drawable.ic_message_grey600_18dp;
	        items.add(item);
	      }
	      if ((session.isSignedIn()) && (session.supportsConversations()))
	      {
	        AccountListItem item = new AccountListItem(this);
	        item.label = getString(R.string.conversations);
	        item.tag = "CONVERSATION";
	        item.iconRes = R.drawable.ic_message_grey600_18dp;
	        items.add(item);
	      }
	      if (session.isSignedIn())
	      {
	        AccountListItem item = new AccountListItem(this);
	        item.label = getString(R.string.profile);
	        item.tag = "PROFILE";
	        item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
	        items.add(item);
	      }
	      if (session.isSignedIn())
	      {
	        AccountListItem item = new AccountListItem(this);
	        item.label = getString(R.string.sign_out);
	        item.tag = "SIGNOUT";
	        item.iconRes = R.drawable.ic_person_grey600_18dp;
	        items.add(item);
	      }
	      return items;
	    }
	    
	    /**
	     * Shows the user's avatar, or a default avatar matching the theme, next to the title.
	     */
	    public final class AccountHeaderCard extends CardHeader {
	    	/**
	    	 * Set by initCardHeader only for a signed-in user with a user name; otherwise null.
	    	 */
	    	public String avatarUrl;
	      public AccountHeaderCard(Context context) {
	        super(context, R.layout.forum_account_cardwithlist_header_main);
	      }
	      
	      @Override
	      public final void setupInnerViewElements(View view) {
	        if (view != null)
	        {
	          SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);
	          if (avatar != null)
	          {
	            try
	            {
	              // A null or empty URL picks the bundled default avatar, dark or light by theme.
	              // Otherwise the URL is parsed and loaded through Fresco.
	              if (TextUtils.isEmpty(avatarUrl)) {
	            	  if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {

	    		    	AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	    		    			 .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
	    		    	// With auto-play off, an animated avatar does not start playing by itself.
	    		    	builder.setAutoPlayAnimations(false);
	    		    	// Handing over the previous controller lets Fresco reuse it when the
	    		    	// header is bound again.
	    		    	DraweeController controller = builder
	    		    			 .setOldController(avatar.getController()).build();
	    		    	 avatar.setController(controller);
	    		      }
	    		      else{

	    		    	AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	    		    			 .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
	    		    	builder.setAutoPlayAnimations(false);
	    		    	DraweeController controller = builder
	    		    			 .setOldController(avatar.getController()).build();
	    		    	 avatar.setController(controller);
	    		      }
	              }
	              else {
	            	    AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	            	        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
	            	    builder.setAutoPlayAnimations(false);
	            	    DraweeController controller = builder
	            	        .setOldController(avatar.getController()).build();
	            	    avatar.setController(controller);
	              }
	            }
	            catch (Exception ex)
	            {
	            	// A failure here is reported and does not stop the title from being set below.
	            	ErrorReporter.report(ex);
	            }
	          }
	          TextView title = view.findViewById(R.id.card_header_title);
	          if (title != null)
	          {
	            // mTitle holds the text given to setTitle in initCardHeader.
	            title.setText(mTitle);
	            if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
	              title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
	            }
	            else {
	              title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
	            }
	          }
	        }
	      }
	    }
	    
	    /**
	     * Row object for the account card; its tag decides which action a click takes.
	     */
	    public final class AccountListItem extends CardWithList.DefaultListObject {

	        public String label;
	        public String value;
	        public int iconRes;
	        public String tag;
	        
	        public AccountListItem(Card parentCard) {
	          super(parentCard);
	          // The click dispatch compares tag strings, so they must match the ones assigned in
	          // initChildren exactly.
	          setOnItemClickListener(new CardWithList.OnItemClickListener() {

	            @Override
	            public final void onItemClick(CardWithList.ListObject cardObject) {
	              Intent intent;
	              AccountListItem item = (AccountListItem)cardObject;
	              if (item.tag.equals("MESSAGE"))
	              {
	                  intent = new Intent(appContext, ForumMessageActivity.class);
	                  intent.putExtra("ARG_MODULE_ID", moduleId);
	                  getActivity().startActivity(intent);
	              }
	              else if (item.tag.equals("CONVERSATION"))
	              {
	                  intent = new Intent(appContext, ForumConversationActivity.class);
	                  intent.putExtra("ARG_MODULE_ID", moduleId);
	                  getActivity().startActivity(intent);
	              }
	              else if (item.tag.equals("SETTINGS"))
	              {
	                  intent = new Intent(appContext, ForumSettingsActivity.class);
	                  intent.putExtra("ARG_MODULE_ID", moduleId);
	                  getActivity().startActivity(intent);
	              }
	              else if (item.tag.equals("PEOPLE"))
	              {
	                  intent = new Intent(appContext, ForumPeopleActivity.class);
	                  intent.putExtra("ARG_MODULE_ID", moduleId);
	                  getActivity().startActivity(intent);
	              }
	              else if (item.tag.equals("PROFILE"))
	              {
	                // Sign-in state is checked again because the card was built at load time and
	                // the session may have changed since.
	                if (session.isSignedIn())
	                {
	                    intent = new Intent(appContext, ForumProfileActivity.class);
	                    intent.putExtra("ARG_MODULE_ID", moduleId);
	                    intent.putExtra("ARG_USER_NAME", session.user.userName);
	                    intent.putExtra("ARG_USER_ID", session.user.userId);
	                    getActivity().startActivity(intent);
	                  }
	              }
	              else if (item.tag.equals("SIGNIN"))
	              {
	                    intent = new Intent(appContext, ForumSignInActivity.class);
	                    intent.putExtra("ARG_MODULE_ID", moduleId);
	                   // Started on the activity rather than the fragment, so the result goes to
	                   // the activity's onActivityResult with request code 3, or 7 for sign-up.
	                   getActivity().startActivityForResult(intent, 3);
	              }
	              else if (item.tag.equals("SIGNUP"))
	              {
	                    intent = new Intent(appContext, ForumSignUpActivity.class);
	                    intent.putExtra("ARG_MODULE_ID", moduleId);
	                    getActivity().startActivityForResult(intent, 7);
	              }
	              else if (item.tag.equals("SIGNOUT"))
		            {
		              // Sign-out first asks for confirmation; choosing No only closes the dialog
		              // and changes nothing.
		              new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)

		                .setMessage(getString(R.string.sign_out_prompt))
		                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		                {
		                  @Override
		                  public final void onClick(DialogInterface dialog, int which)
		                  {
		                	  // The user is cleared and the manager's and stored email and password
		                	  // are set to null before the sign-out task starts, so a load that runs
		                	  // afterwards finds no user and no credentials.
		                	  session.user = null;
		                	  appContext.forumManager.setCredentials(null, null);
		                	  appContext.credentialStore.setEmail(session, null);
		                	  appContext.credentialStore.setPassword(session, null);
		                    // The forum manager's sign-out runs in the background, while
		                    // MainActivity's onSignOut is called at once without waiting for it.
		                    new SignOutTask().execute();
		                    ((MainActivity)getActivity()).onSignOut();
		                  }
		                })
		                .setNegativeButton(getString(R.string.no), null)
		                .show();
		            }	              
	            }
	          });
	        }
	    }
	  }
  
  /**
   * Card of forum-wide actions, built next to the account card each time LoadAccountTask finishes.
   */
  public final class ForumCardList extends CardWithList {
	  private List<CardWithList.ListObject> items;
	  
	    public ForumCardList(Context context) {
	      super(context);
	    }
	   
	    @Override
	    protected final CardHeader initCardHeader() {
	      ForumHeaderCard header = new ForumHeaderCard(getContext());
	      // The title is fixed, and avatarUrl is not given, so this header's avatar view ends up
	      // hidden.
	      header.setTitle(getString(R.string.forum));
	      return header;
	    }
	    
	    @Override
	    protected final void initCard() {
	      setUseEmptyView(false);
	    }
	    
	    @Override
	    public final View setupChildView(CardWithList.ListObject cardObject, View convertView)
	    {
	      TextView label = convertView.findViewById(R.id.row_label);
	      TextView value = convertView.findViewById(R.id.row_value);
	      ImageView icon = convertView.findViewById(android.support.v4.R.id.icon);
	      // The cast holds because initChildren adds only ForumListItem objects to this card.
	      ForumListItem item = (ForumListItem)cardObject;
	      label.setText(item.label);
	      value.setText(item.value);
	      icon.setImageResource(item.iconRes);
	      icon.setColorFilter(Color.argb(200, 60, 178, 239));
	      return convertView;
	    }
	    
	    @Override
	    public final int getChildLayoutId()
	    {
	      if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
	        return R.layout.forum_account_cardwithlist_item_dark;
	      }
	      return R.layout.forum_account_cardwithlist_item_light;
	    }

	    @Override
	    protected final List<CardWithList.ListObject> initChildren()
	    {
	      // Statistics is always added, so this card has one or two rows, with People first when
	      // shown. A guest on a forum whose guestMemberList is "1" and whose member list isn't
	      // hidden sees People and Statistics; with "0" the guest sees only Statistics.
	      items = new ArrayList<CardWithList.ListObject>();
	      // People are listed when the member list is open to guests or the user is signed in
	      if (session.forumConfig != null && !session.isMemberListHidden()
	              && ((session.forumConfig.guestMemberList != null && session.forumConfig.guestMemberList.equals("1"))
	                  || session.isSignedIn()))
	      {
	        ForumListItem item = new ForumListItem(this);
	        item.label = getString(R.string.people);
	        item.tag = "PEOPLE";
	        item.iconRes = R.drawable.ic_group_grey600_48dp;
	        items.add(item);
	      }
	      {
	        ForumListItem item = new ForumListItem(this);
	        item.label = getString(R.string.statistics);
	        item.tag = "STATISTICS";
	        item.iconRes = R.drawable.ic_view_list_grey600_18dp;
	        items.add(item);
	      }
	      return items;
	    }
	    
	    /**
	     * Uses the same layout as the account header but has no default avatar.
	     */
	    public final class ForumHeaderCard extends CardHeader {

	    	public String avatarUrl;
	      public ForumHeaderCard(Context context) {
	        super(context, R.layout.forum_account_cardwithlist_header_main);
	      }
	      
	      @Override
	      public final void setupInnerViewElements(View view) {
	        if (view != null)
	        {
	          SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);
	          if (avatar != null)
	          {
	              // With no URL the avatar view is set to GONE rather than showing a placeholder.
	              if (TextUtils.isEmpty(avatarUrl)) {
	    		    	  avatar.setVisibility(View.GONE);
	              }
	              else
	              {
	            try
	            {
	    		    	  AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	      	        	        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
	    		    	  builder.setAutoPlayAnimations(false);
	    		    	  DraweeController controller = builder
	      	        	        .setOldController(avatar.getController()).build();
	      	        	    avatar.setController(controller);
	            }
	            catch (Exception ex)
	            {
	            	ErrorReporter.report(ex);
	            }
	              }
	          }
	          TextView title = view.findViewById(R.id.card_header_title);
	          if (title != null)
	          {
	            title.setText(mTitle);
	            if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
	              title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
	            }
	            else {
	              title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
	            }
	          }
	        }
	      }
	    }
	    
	    public final class ForumListItem extends CardWithList.DefaultListObject {

	        public String label;
	        public String value;
	        public int iconRes;
	        public String tag;

	        public ForumListItem(Card parentCard) {
	          super(parentCard);
	          setOnItemClickListener(new CardWithList.OnItemClickListener() {
	            @Override
	            public final void onItemClick(CardWithList.ListObject cardObject) {
	                Intent intent;
	              ForumListItem item = (ForumListItem)cardObject;
	              // Only the STATISTICS and PEOPLE tags are produced for this card, and each
	              // starts its activity with the module id.
	              if (item.tag.equals("STATISTICS"))
	              {
	                  intent = new Intent(appContext, ForumStatisticsActivity.class);
	                  intent.putExtra("ARG_MODULE_ID", moduleId);
	                  getActivity().startActivity(intent);
	              }
	              else if (item.tag.equals("PEOPLE"))
	              {
	                  intent = new Intent(appContext, ForumPeopleActivity.class);
	                  intent.putExtra("ARG_MODULE_ID", moduleId);
	                  getActivity().startActivity(intent);
	              }		            
	            }
	          });
	        }
	    }
	  }

	  
  /**
   * The latest load task. onOptionsItemSelected checks its status before starting another, while
   * onActivityCreated and onActivityResult replace it without checking.
   */
  private LoadAccountTask loadTask;
  
  /**
   * The fade by itself leaves the view in place, so this listener sets the progress bar to GONE
   * when the fade-out animation ends.
   */
  final class ProgressFadeListener implements Animation.AnimationListener
  {
    private ProgressBar progressBar;
    
    public ProgressFadeListener(ProgressBar progressBar)
    {
      this.progressBar = progressBar;
    }
    
    @Override
    public final void onAnimationEnd(Animation animation)
    {
      // Gone, not invisible, so the bar also stops taking layout space.
      progressBar.setVisibility(View.GONE);
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }
    
    @Override
    public final void onAnimationStart(Animation animation)
    {
    }
  }
  
  /**
   * Cards built in onPostExecute read the shared session; they do not use the task's return value.
   */
  private final class LoadAccountTask
    extends BackgroundTask
  {
    private LoadAccountTask()
    {
    }
    
    @Override
    protected final Object doInBackground()
    {
		// onPostExecute ignores this Boolean and builds cards even after a failure, from whatever
		// the session holds.
		return loadAccount();
    }
    
	private Boolean loadAccount() {
		try {
			// Load the forum data if it is missing
			if (session.forumConfig == null) {
				appContext.forumManager.loadForum(moduleId);
			}

			// Sign in if there is no signed-in user yet
			if (session.user == null) {
				// Credentials the forum manager already holds are used as they are; the credential
				// store is read only when the manager has none.
				if (!appContext.forumManager.hasCredentials()) {
					String email = appContext.credentialStore.getEmail(session);
					String password = appContext.credentialStore.getPassword(session);
					appContext.forumManager.setCredentials(email, password);
				}
				appContext.forumManager.signIn(moduleId);
			}
			return true;
		} catch (Exception ex) {
			ErrorReporter.report(ex);
			return false;
		}
	}
    
	@Override
    protected final void onPreExecute()
    {
      try
      {
        // A failure to show the progress bar is reported and does not stop the load.
        getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
      }
      catch (Exception ex)
      {
    	  ErrorReporter.report(ex);
      }
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
    	// The fragment may have been detached while the load ran, and the code below needs its
    	// activity and views.
    	if (!isAdded()) return;
		    	// New cards are built after every load so the rows match the current session;
		    	// setCard is used the first time, replaceCard after that.
		    	AccountCardList mCard = new AccountCardList(appContext);
		        mCard.init();
		        
		        if (accountCard.getCard() == null) {
		          accountCard.setCard(mCard);
		        }
		        else {
		          accountCard.replaceCard(mCard);
		        }
		        accountCard.setVisibility(View.VISIBLE);
		        
		        ForumCardList mCard2 = new ForumCardList(appContext);
			    mCard2.init();
			      
			    if (forumCard.getCard() == null) {
			      forumCard.setCard(mCard2);
			    }
			    else {
			      forumCard.replaceCard(mCard2);
			    }
			    forumCard.setVisibility(View.VISIBLE);
			    // The search item depends on the loaded flags and the sign-in, so the menu is built again.
			    getActivity().supportInvalidateOptionsMenu();

        try
        {
          // The fade-out ends in ProgressFadeListener, which sets the bar to GONE.
          if (getView() != null)
          {
            ProgressBar progress = getView().findViewById(R.id.progress);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            anim.setAnimationListener(new ProgressFadeListener(progress));
            progress.startAnimation(anim);
          }
        }
        catch (Exception ex)
        {
        	ErrorReporter.report(ex);
        }
    }
    
    @Override
    protected final void onCancelled()
    {
    }
  }
  
  /**
   * Looked up in the activity layout in onActivityCreated and hidden until the first load
   * completes.
   */
  private CardViewNative accountCard;
  private CardViewNative forumCard;
  	
  @Override
  public final void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    Bundle bundle = getArguments();
    // getLong returns 0 when the key is absent, so the fragment must be created with this
    // argument.
    moduleId = bundle.getLong("ARG_MODULE_ID");
    // appContext was set in onCreate, which runs before onActivityCreated.
    session =  appContext.forumManager.getSession(moduleId);

    // Both cards are looked up in the activity's view hierarchy, not in the fragment's own view.
    accountCard = getActivity().findViewById(R.id.card_account);
    accountCard.setVisibility(View.GONE);
    
    forumCard = getActivity().findViewById(R.id.card_forum);
    forumCard.setVisibility(View.GONE);
    
    // Every call starts a load, so a re-created fragment reloads its account data.
    loadTask = new LoadAccountTask();
    loadTask.execute();
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 111 triggers a reload; any other code is just passed to super.
    if (requestCode == 111) {
        loadTask = new LoadAccountTask();
        loadTask.execute();
    } 
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu would not be called for this fragment.
    setHasOptionsMenu(true);
    appContext = ((ApplicationContext)getActivity().getApplicationContext());
  }
  
  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_browse_option_menu, menu);

    try {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        searchItem = menu.findItem(R.id.menu_search);
        // Search is shown only inside MainActivity, and only when guest search is enabled or the
        // user is signed in. Each load rebuilds the menu, so this follows the latest session.
        if ((session.isGuestSearchEnabled() || session.isSignedIn()) && getActivity() instanceof MainActivity) {
            searchItem.setVisible(true);
            searchView = ((SearchView) searchItem.getActionView()); 
            try {
            	searchView.setIconifiedByDefault(true);
            	searchView.setQueryHint(getString(R.string.search_hint));
                SearchManager manager = ((SearchManager)appContext.getSystemService(Context.SEARCH_SERVICE));
                if (manager != null) {
                    // The searchable configuration comes from the hosting activity's component; it
                    // is skipped when the search service is unavailable.
                    SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
                    searchView.setSearchableInfo(info);
                }
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            } catch (Exception e) {
            	ErrorReporter.report(e);
            }
            
            // Icons are chosen by contrast with the action bar colour: white icons when the
            // contrast colour is white, black otherwise. If parseColor rejects the configured
            // string, the outer catch reports it and the icons stay unchanged.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.config.theme.ActionBarBgColor)) == Color.WHITE){
            	refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            	searchItem.setIcon(R.drawable.ic_search_white_24dp);
            }
            else {
            	refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            	searchItem.setIcon(R.drawable.ic_search_black_24dp);
            }
        } else {
        	searchItem.setVisible(false);
        }
    } catch (Exception e) {
    	ErrorReporter.report(e);
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflating with a null parent means the root's layout parameters are not resolved against the
    // container.
    if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
	    return inflater.inflate(R.layout.forum_account_dark, null);
    } else {
	    return inflater.inflate(R.layout.forum_account_light, null);
    }	    
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.menu_refresh)
    {
      // A refresh starts only when no task exists or the previous one has finished, so pressing
      // refresh during a load does nothing.
      if ((loadTask == null) || (loadTask.status == BackgroundTask.Status.FINISHED))
      {
        loadTask = new LoadAccountTask();
        loadTask.execute();
      }
    }
    // Passing the item on to super means it is not marked as consumed here.
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * The dialog has already cleared the session user and the stored credentials before this task
   * starts.
   */
  private final class SignOutTask
	extends BackgroundTask
{

	@Override
	protected final Object doInBackground() {
		signedOut = appContext.forumManager.signOut(moduleId);
		// After the manager's sign-out, its email and password fields are also set to null.
		appContext.forumManager.email = null;
		appContext.forumManager.password = null;
		return null;
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		boolean added;
		try {
			added = isAdded();
		} catch (Exception ex) {
			ErrorReporter.report(ex);
			return;
		}
    	if (!added) return;
	}

	@Override
	protected final void onCancelled() {
	}
	
	private boolean signedOut;
}
}
