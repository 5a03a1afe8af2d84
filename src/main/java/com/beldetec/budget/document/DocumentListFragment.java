/*
 * Base list screen for budget documents. It reads the list preferences, builds a
 * DocumentListController for the subclass's document type, and reloads the controller on resume,
 * on unhide, after a filter confirm and after the post and unpost row actions. Filter state is
 * kept in the argument Bundle under REPORT_FILTER_ keys. setupView seeds it with default dates,
 * and setSheetListener overwrites it from a SyncRecord. Edit, copy and new open the editor class
 * given to setupView, while post and unpost create an editor fragment for the document type and
 * call it directly. When animation is enabled, the menu buttons are wired through custom action
 * views; otherwise they go through onOptionsItemSelected.
 */
package com.beldetec.budget.document;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.DocumentListController;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.organizer.OrganizerFragment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

/**
 * Base class for document lists. It owns the filter panel, the list controller, and the per-row
 * actions (edit, copy, post, unpost, delete). Subclasses set the document type before setupView
 * and supply the SQL and the row rendering.
 */
public abstract class DocumentListFragment extends BaseBudgetFragment implements BaseActivity.OutsideTouchListener
{
	/**
	 * Null until setupView or reloadList creates it; markDeleted and the trash toggle assume it
	 * exists.
	 */
	private DocumentListController listController;
	private String documentType;
	/**
	 * Editor screen opened for edit, copy and new documents, and instantiated by reflection in
	 * unpostDocumentBeforeDelete; set in setupView.
	 */
	private Class<? extends DocumentEditFragment> documentClass;
	/**
	 * Set only when the animated trash action view is inflated, which is why toggleTrashMode
	 * checks it for null.
	 */
	private ImageView trashIcon = null;

	protected View filterView;
	protected View contentView;
	protected SimpleDateFormat dateFormat;

	protected abstract void resetFilterAppearance();

	/**
	 * Days of history shown by default; 0 means the range starts at the beginning of the current
	 * month. Read from preferences in setupView.
	 */
	private int visibilityDays = 0;

	@Override
	public void setSheetListener(SyncRecord syncRecord)
	{
		// A null record leaves the current filter untouched. Otherwise each REPORT_FILTER_ key is
		// set from its record field, and a null field removes its key, so no value from an earlier
		// filter carries over.
		if (syncRecord != null)
		{
			Bundle bundle = getArguments();
			if (bundle == null)
			{
				bundle = new Bundle();
				setArguments(bundle);
			}

			if (syncRecord.amount != null)
			{
				bundle.putLong("REPORT_FILTER_FROM_DATE", syncRecord.amount);
			}
			else
			{
				bundle.remove("REPORT_FILTER_FROM_DATE");
			}
			if (syncRecord.accountId != null)
			{
				bundle.putLong("REPORT_FILTER_TO_DATE", syncRecord.accountId);
			}
			else
			{
				bundle.remove("REPORT_FILTER_TO_DATE");
			}
			if (syncRecord.note != null)
			{
				bundle.putString("REPORT_FILTER_TYPE", syncRecord.note);
			}
			else
			{
				bundle.remove("REPORT_FILTER_TYPE");
			}
			if (syncRecord.version != null)
			{
				bundle.putLong("REPORT_FILTER_CURRENCY_ID", syncRecord.version);
			}
			else
			{
				bundle.remove("REPORT_FILTER_CURRENCY_ID");
			}
			if (syncRecord.description != null)
			{
				bundle.putString("REPORT_FILTER_CURRENCY_NAME", syncRecord.description);
			}
			else
			{
				bundle.remove("REPORT_FILTER_CURRENCY_NAME");
			}
			if (syncRecord.parentId != null)
			{
				bundle.putLong("REPORT_FILTER_EVENT_ID", syncRecord.parentId);
			}
			else
			{
				bundle.remove("REPORT_FILTER_EVENT_ID");
			}
			if (syncRecord.color != null)
			{
				bundle.putString("REPORT_FILTER_EVENT_NAME", syncRecord.color);
			}
			else
			{
				bundle.remove("REPORT_FILTER_EVENT_NAME");
			}
			if (syncRecord.sortOrder != null)
			{
				bundle.putLong("REPORT_FILTER_CATEGORY_ID", syncRecord.sortOrder);
			}
			else
			{
				bundle.remove("REPORT_FILTER_CATEGORY_ID");
			}
			if (syncRecord.icon != null)
			{
				bundle.putString("REPORT_FILTER_CATEGORY_NAME", syncRecord.icon);
			}
			else
			{
				bundle.remove("REPORT_FILTER_CATEGORY_NAME");
			}
			if (syncRecord.startDate != null)
			{
				bundle.putLong("REPORT_FILTER_ACCOUNT_ID", syncRecord.startDate);
			}
			else
			{
				bundle.remove("REPORT_FILTER_ACCOUNT_ID");
			}
			if (syncRecord.endDate != null)
			{
				bundle.putString("REPORT_FILTER_ACCOUNT_NAME", syncRecord.endDate);
			}
			else
			{
				bundle.remove("REPORT_FILTER_ACCOUNT_NAME");
			}
			if (syncRecord.lastSync != null)
			{
				bundle.putLong("REPORT_FILTER_GOODS_ID", syncRecord.lastSync);
			}
			else
			{
				bundle.remove("REPORT_FILTER_GOODS_ID");
			}
			if (syncRecord.owner != null)
			{
				bundle.putString("REPORT_FILTER_GOODS_NAME", syncRecord.owner);
			}
			else
			{
				bundle.remove("REPORT_FILTER_GOODS_NAME");
			}
		}
	}

	protected long defaultFromDate()
	{
		// Example: with visibilityDays 7 the range starts at the start of the day seven days ago;
		// with 0 it starts at the start of the current month.
		return visibilityDays > 0 ? DateUtils.startOfDay(DateUtils.addDays(System.currentTimeMillis(), -visibilityDays)) : DateUtils.startOfMonth(System.currentTimeMillis());
	}

	protected long defaultToDate()
	{
		return DateUtils.endOfDayPlusTwo(System.currentTimeMillis());
	}

	protected View setupView(View view, Class<? extends DocumentEditFragment> fragmentClass)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
		try
		{
			// The preference is stored as a string; a non-numeric value is logged and
			// visibilityDays keeps its previous value.
			visibilityDays = Integer.valueOf(sharedPreferences.getString("ACTION_LIST_VISIBILITY", "0"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		this.documentClass = fragmentClass;

		// The format is built only while dateFormat is null, so a later change to the preference
		// is not picked up by this instance.
		if (dateFormat == null)
		{
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
			String dateFormatStr = sharedPreferences.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
			dateFormat = new SimpleDateFormat(dateFormatStr);
		}

		// find shared filter view
		contentView = view.findViewById(R.id.main_content);
		filterView = view.findViewById(R.id.filter);

		Button okButton = (Button) filterView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hapticOnLongClick(v);
				confirmFilter();
			}
		});

		// Needs documentType to be set already, because the controller is built from it.
		createController(view);

		// getArguments() must not be null here. Defaults are written only for missing keys, so
		// dates restored from a previous confirm or from setSheetListener are kept.
		Bundle bundle = getArguments();
		if (!bundle.containsKey("REPORT_FILTER_FROM_DATE"))
		{
			bundle.putLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
		}
		if (!bundle.containsKey("REPORT_FILTER_TO_DATE"))
		{
			bundle.putLong("REPORT_FILTER_TO_DATE", defaultToDate());
		}

		return view;
	}

	private void createController(View view)
	{
		listController = new DocumentListController(this, documentType, view);
	}

	public abstract String buildQuery(String selection);

	public abstract String getRowTitle(Cursor cursor);

	public abstract String getRowSubtitle(Cursor cursor);

	public abstract int getRowIcon(Cursor cursor);

	@Override
	public void onTouchOutside(View v, MotionEvent event)
	{
		// Reached through the target registered in toggleFilterPanel; it closes the panel and the
		// keyboard and lets the subclass undo its panel styling.
		hideFilterPanel();
		hideKeyboard();
		resetFilterAppearance();
	}

	protected boolean toggleFilterPanel()
	{
		boolean visible = false;

		// GONE means closed. Opening the panel registers it as the touch-outside target, so a tap
		// elsewhere calls onTouchOutside.
		int vis = filterView.getVisibility();
		if (vis == View.GONE)
		{
			if (isAnimationEnabled())
			{
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top);
				filterView.setAnimation(animation);
			}
			filterView.setVisibility(View.VISIBLE);

			getMainActivity().setTouchOutsideTarget(filterView, this);
			visible = true;
		}
		else
		{
			hideFilterPanel();
		}

		return visible;
	}

	protected void hideFilterPanel()
	{
		// Unregisters first, so the activity stops routing outside touches to this fragment once
		// the panel is gone.
		getMainActivity().clearTouchOutsideTarget();

		if (isAnimationEnabled())
		{
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top);
			filterView.setAnimation(animation);
		}
		filterView.setVisibility(View.GONE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Keeps the activity from holding a touch-outside target that points at a paused fragment.
		getMainActivity().clearTouchOutsideTarget();
	}

	protected void confirmFilter()
	{
		hideKeyboard();
		hideFilterPanel();

		// The reload runs 500 ms later. The activity check skips it if, in the meantime, the
		// fragment has lost its activity or the activity is closing.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (getMainActivity() != null && !getMainActivity().isClosing())
				{
					reloadList(getView(), true);
				}
			}
		}, 500);
	}

	private void reloadList(View view, boolean refresh)
	{
		// The first call creates the controller and loads without binding; later calls reload and
		// then rebind, passing refresh through to bindAdapter.
		if (listController == null)
		{
			createController(view);
			listController.reloadDocuments();
		}
		else
		{
			listController.reloadDocuments();
			listController.bindAdapter(refresh);
		}
	}

	public boolean unpostDocumentBeforeDelete(long id)
	{
		try
		{
			// documentClass needs a public no-argument constructor; any exception is shown in a
			// dialog and reported to the caller as false.
			DocumentEditFragment fragment = this.documentClass.newInstance();
			fragment.setTableName(getDocumentType());
			fragment.unpostDocument(id);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showDialogMessage("ERROR: " + e.getMessage());
			return false;
		}
	}

	public void showEntityPicker(Long id, String text)
	{
		new DocumentContextMenu()
				.setItem(id, text)
				.setListener(this)
				.show(getMainActivity().getSupportFragmentManager());
	}

	public void editDocument(Long id)
	{
		if (this.documentClass != null)
		{
			setDataChanged(true);
			SyncRecord sheet = new SyncRecord();
			sheet.recordId = id;
			getMainActivity().openScreenWithParams(this.documentClass, true, sheet);
		}
	}

	public void postDocument(Long id)
	{
		Class<? extends DocumentEditFragment> clazz = this.documentClass;
		try
		{
			if (clazz != null)
			{
				DocumentEditFragment fragment = null;
				// The editor is chosen by document type rather than taken from documentClass, and
				// some types also mark the home or organizer views for reload.
				if ("cash_transaction".equals(getDocumentType()))
				{
					fragment = new TransactionFragment();
				}
				else if ("cash_transfer".equals(getDocumentType()))
				{
					fragment = new TransferFragment();
				}
				else if ("cash_exchange".equals(getDocumentType()))
				{
					fragment = new ExchangeDocumentFragment();
				}
				else if ("loan".equals(getDocumentType()))
				{
					fragment = new DocumentListFragment2();
				}
				else if ("purchase".equals(getDocumentType()))
				{
					fragment = new PurchaseFragment();
				}
				else if ("budget".equals(getDocumentType()))
				{
					fragment = new BudgetFragment();

					HomeFragment.invalidateSections();
				}
				else if ("payment_template".equals(getDocumentType()))
				{
					fragment = new PaymentTemplateFragment();

					HomeFragment.invalidateTemplates();
				}
				else if ("task".equals(getDocumentType()))
				{
					fragment = new TaskFragment();

					OrganizerFragment.markNeedsReload();
				}

				fragment.setTableName(getDocumentType());
				fragment.setActivity(getMainActivity());

				// check if document is unposted previously
				if (!fragment.isPosted(id))
				{
					fragment.postDocument(id, false);
				}

				reloadList(getView(), true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showDialogMessage("ERROR: " + e.getMessage());
		}
	}

	public void unpostDocument(Long id)
	{
		Class<? extends DocumentEditFragment> clazz = this.documentClass;
		try
		{
			if (clazz != null)
			{
				DocumentEditFragment fragment = null;
				if ("cash_transaction".equals(getDocumentType()))
				{
					fragment = new TransactionFragment();
				}
				else if ("cash_transfer".equals(getDocumentType()))
				{
					fragment = new TransferFragment();
				}
				else if ("cash_exchange".equals(getDocumentType()))
				{
					fragment = new ExchangeDocumentFragment();
				}
				else if ("loan".equals(getDocumentType()))
				{
					fragment = new DocumentListFragment2();
				}
				else if ("purchase".equals(getDocumentType()))
				{
					fragment = new PurchaseFragment();
				}
				else if ("budget".equals(getDocumentType()))
				{
					fragment = new BudgetFragment();
				}
				else if ("payment_template".equals(getDocumentType()))
				{
					fragment = new PaymentTemplateFragment();

					HomeFragment.invalidateTemplates();
				}
				else if ("task".equals(getDocumentType()))
				{
					fragment = new TaskFragment();

					OrganizerFragment.markNeedsReload();
				}

				fragment.setTableName(getDocumentType());
				fragment.setActivity(getMainActivity());
				// Unpost uses the editor's unpostDocument, while post uses postDocument(id, false).
				fragment.unpostDocument(id);

				reloadList(getView(), true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showDialogMessage("ERROR: " + e.getMessage());
		}
	}

	public void copyDocument(Long id)
	{
		if (this.documentClass != null)
		{
			setDataChanged(true);
			SyncRecord sheet = new SyncRecord();
			sheet.recordId = id;
			// The deleted flag is the only difference from editDocument; both pass just the record
			// id to the editor.
			sheet.deleted = true;
			getMainActivity().openScreenWithParams(this.documentClass, true, sheet);
		}
	}

	public void markDeleted(Long id)
	{
		listController.markDeleted(id);
	}

	@Override
	public void onHiddenChanged(boolean visibility)
	{
		super.onHiddenChanged(visibility);

		// The list is reloaded without refreshing the adapter when onHiddenChanged reports
		// false.
		if (!visibility)
		{
			reloadList(getView(), false);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Clears the changed flag that editDocument and copyDocument set, then reloads without
		// forcing an adapter refresh.
		setDataChanged(false);

		reloadList(getView(), false);
	}

	private void createNewDocument()
	{
		// New documents cannot be created while the list shows only deletable items.
		if (!listController.isDeletableOnly())
		{
			SyncRecord sheet = new SyncRecord();
			getMainActivity().openScreenWithParams(documentClass, true, sheet);
		}
	}

	private void toggleTrashMode()
	{
		// Flips the controller's mode; while only deletable items are shown, the trash icon is
		// tinted with the theme's handyTodayColor.
		listController.toggleDeletableOnly();
		if (trashIcon != null)
		{
			if (listController.isDeletableOnly())
			{
				trashIcon.setColorFilter(resolveThemeColor(getActivity().getTheme(), R.attr.handyTodayColor));
			}
			else
			{
				trashIcon.clearColorFilter();
			}
		}
		reloadList(getView(), true);
	}

	public String getDocumentType()
	{
		return this.documentType;
	}

	public void setDocumentType(String documentType)
	{
		this.documentType = documentType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// While the drawer is open, the menu is left as it is.
		if (!getMainActivity().isDrawerOpen())
		{
			menu.clear();
			inflater.inflate(R.menu.document_list, menu);
			// When isAnimationEnabled() is true, the items get custom action views with their own
			// click handlers. Because of that, onOptionsItemSelected ignores filter and new-item
			// while isAnimationEnabled() is true.
			if (isAnimationEnabled())
			{
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View view3 = li.inflate(R.layout.menu_refresh_btn, null);
				menu.findItem(R.id.refresh).setActionView(view3);

				view3.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						hapticOnClick(view);

						reloadList(getView(), true);
					}
				});

				View view4 = li.inflate(R.layout.menu_filter_btn, null);
				menu.findItem(R.id.filter).setActionView(view4);

				view4.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						hapticOnClick(view);

						toggleFilterPanel();
					}
				});

				View view5 = li.inflate(R.layout.menu_new_item_btn, null);
				menu.findItem(R.id.new_item).setActionView(view5);

				view5.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						hapticOnClick(view);

						createNewDocument();
					}
				});

				View view6 = li.inflate(R.layout.menu_trash_btn, null);
				MenuItem item = menu.findItem(R.id.trash);
				trashIcon = (ImageView) ((ViewGroup) view6).getChildAt(0);
				item.setActionView(view6);

				view6.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						hapticOnClick(view);

						toggleTrashMode();
					}
				});
			}

			// show icons in the overflow menu
			if (menu.getClass().getSimpleName().equals("MenuBuilder"))
			{
				try
				{
					Method m = ((MenuBuilder) menu).getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch (NoSuchMethodException e)
				{
				}
				catch (Exception e)
				{
					// do nothing
				}
			}

			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// refresh and trash act here in both modes.
		hapticFeedback((View) null);

		if (item.getItemId() == R.id.refresh)
		{
			reloadList(getView(), true);
			return true;
		}
		else if (item.getItemId() == R.id.filter)
		{
			if (!isAnimationEnabled())
			{
				toggleFilterPanel();
			}
			return true;
		}
		else if (item.getItemId() == R.id.new_item)
		{
			if (!isAnimationEnabled())
			{
				createNewDocument();
			}
			return true;
		}
		else if (item.getItemId() == R.id.trash)
		{
			toggleTrashMode();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
}
