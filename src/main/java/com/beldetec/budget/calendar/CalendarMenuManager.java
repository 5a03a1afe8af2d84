/*
 * Keeps at most one calendar day menu on screen, through a lazily created singleton. show decides
 * whether to open a menu, close the current one, or close it and open another for a different
 * position. showMenu adds the menu to the window's content view, then positions it and scales it
 * in on its first pre-draw pass. The showing and hiding flags block overlapping animations. The
 * menu reference is cleared only when the view detaches, which follows the dismiss call at the end
 * of animateOut; as a scroll listener the manager also hides the menu when the list scrolls.
 */
package com.beldetec.budget.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.beldetec.budget.browse.DateUtils;

public class CalendarMenuManager extends RecyclerView.OnScrollListener implements View.OnAttachStateChangeListener {
  /**
   * Shared by all callers, so every show and hide request works on the same menu and flags.
   */
  private static CalendarMenuManager instance;
  private CalendarContextMenu menu;
  private boolean hiding;
  private boolean showing;

  public static CalendarMenuManager getInstance() {
    if (instance == null) {
      instance = new CalendarMenuManager();
    }
    return instance;
  }

  private CalendarMenuManager() {
  }

  public  void show(
    final View itemView, final int position, final CalendarContextMenu.DismissListener dismissListener,
    final CalendarDay calendarMenuData) {
    if (calendarMenuData != null) {
      if (menu == null) {
        showMenu(itemView, position, dismissListener, calendarMenuData);
      } else {
        // Tapping the same position again only closes the menu, so it acts as a toggle.
        if (position != menu.getBindedItem()) {
          hide();
          // Let the current menu finish its hide animation before showing the new one.
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              showMenu(itemView, position, dismissListener, calendarMenuData);
            }
          }, 400);
        } else {
          hide();
        }
      }
    } else {
      // A null day closes any open menu instead of showing an empty one.
      hide();
    }
  }

  private  void showMenu(
    final View itemView, final int position, final CalendarContextMenu.DismissListener dismissListener,
    final CalendarDay calendarMenuData) {
    // While an entry animation is still running the request is dropped, so a quick second call
    // cannot stack two menus.
    if (!showing) {
      showing = true;
      menu = new CalendarContextMenu(itemView.getContext(), calendarMenuData);
      menu.setBindedItem(position);
      menu.addOnAttachStateChangeListener(this);
      menu.setOnCalendarMenuItemClickListener(dismissListener);

      ((ViewGroup) itemView.getRootView().findViewById(android.R.id.content)).addView(menu);
      menu.getViewTreeObserver()
        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override public boolean onPreDraw() {
            menu.getViewTreeObserver().removeOnPreDrawListener(this);
            positionMenu(itemView);
            animateIn();
            // Returning false skips this frame, so the menu is never drawn unpositioned and at
            // full size before the translation and scale apply.
            return false;
          }
        });
    }
  }

  private  void positionMenu(final View itemView) {
    int[] location = new int[2];
    itemView.getLocationOnScreen(location);
    int margin = DateUtils.dpToPx(24);
    // The menu starts a third of its width left of the item and 24 dp above it; an item at x=600
    // with a 900 px menu gives x=300. x is then clamped into the visible frame width, and y is
    // raised so the bottom edge stays 110 pixels above the frame bottom.
    float x = location[0] - menu.getWidth() / 3;
    float y = location[1] - margin ;
    Rect displayFrame = new Rect();
    itemView.getWindowVisibleDisplayFrame(displayFrame);
    if (menu.getWidth() + x> displayFrame.width()) {
      x = displayFrame.width() - (menu.getWidth());
    }
    if (x < 0) {
      x = 0;
    }
    if (menu.getHeight() + y > displayFrame.height() - 110) {
      y = displayFrame.height() - menu.getHeight() - 110;
    }

    menu.setTranslationX(x);
    menu.setTranslationY(y);
  }

  private void animateIn() {
    // A pivot at the bottom center makes the menu grow upward toward its final size.
    menu.setPivotX(menu.getWidth() / 2);
    menu.setPivotY(menu.getHeight());
    menu.setScaleX(0.1f);
    menu.setScaleY(0.1f);
    menu.animate()
      .scaleX(1f)
      .scaleY(1f)
      .setDuration(150)
      .setInterpolator(new OvershootInterpolator())
      .setListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
          showing = false;
        }
      });
  }

  public void hide() {
    if (menu != null && !hiding) {
      hiding = true;
      animateOut();
    }
  }

  private void animateOut() {
    menu.setPivotX(menu.getWidth() / 2);
    menu.setPivotY(menu.getHeight());
    menu.animate()
      .scaleX(0.1f)
      .scaleY(0.1f)
      .setDuration(150)
      .setInterpolator(new AccelerateInterpolator())
      .setStartDelay(30)
      .setListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
          // The null check covers the case where a detach has already cleared menu.
          if (menu != null) {
            menu.dismiss();
          }
          hiding = false;
          showing = false;
        }
      });
  }

  @Override public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
    if (menu != null) {
      hide();

      // Shifts the menu by the scroll distance so it moves with the list while the hide animation
      // plays.
      menu.setTranslationY(menu.getTranslationY() - dy);
    }
  }


  @Override public void onViewAttachedToWindow(final View v) {

  }

  @Override public void onViewDetachedFromWindow(final View v) {
    // Clearing the reference here, not in animateOut, is what lets the next show call build a
    // fresh menu.
    menu = null;
  }
}
