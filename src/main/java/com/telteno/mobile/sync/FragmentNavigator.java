/*
 * Switches the activity's main fragment container between fragment classes named by string, and
 * keeps the current class name across state saves. On a fresh start the constructor fills the
 * container with ContentStreamsFragment. When saved state exists it only reads the name back,
 * since the fragment manager restores its own fragments. showFragment either pushes onto the back
 * stack or clears it, and saveState writes the name under the key the constructor reads.
 */
package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.contentstreams.ContentStreamsFragment;

public final class FragmentNavigator
{
    private String fragmentClassName;

    public FragmentNavigator(Bundle savedInstanceState, FragmentActivity activity) throws SyncIOException
    {
        if(savedInstanceState == null)
        {
            fragmentClassName = ContentStreamsFragment.class.getName();
            try
            {
                // Reflective creation needs a public no-argument constructor. Reflection failures
                // and an IllegalStateException from committing are all rethrown as SyncIOException
                // carrying the original localized message.
                Fragment fragment = (Fragment)Class.forName(fragmentClassName).newInstance();
                android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentLayoutMain, fragment);
                transaction.commit();
            }
            catch(ClassNotFoundException e)
            {
                throw new SyncIOException(e.getLocalizedMessage());
            }
            catch(IllegalAccessException e)
            {
                throw new SyncIOException(e.getLocalizedMessage());
            }
            catch(InstantiationException e)
            {
                throw new SyncIOException(e.getLocalizedMessage());
            }
            catch(IllegalStateException e)
            {
                throw new SyncIOException(e.getLocalizedMessage());
            }
        } else
        {
            fragmentClassName = savedInstanceState.getString("FragmentConfig.FRAGMENT");
        }
    }

    public final void saveState(Bundle bundle)
    {
        bundle.putString("FragmentConfig.FRAGMENT", fragmentClassName);
    }

    public final void showFragment(String fragmentClassName, Bundle bundle, boolean flag, FragmentActivity activity, boolean old_backstack_fix)
        throws SyncIOException
    {
        try
        {
            Fragment fragment = (Fragment)Class.forName(fragmentClassName).newInstance();
            if(bundle != null)
                fragment.setArguments(bundle);
            android.support.v4.app.FragmentManager manager = activity.getSupportFragmentManager();
            android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
            // flag true resets: it uses the reset or pop animations, pops the whole back stack and
            // does not add the new fragment to it. flag false pushes: it uses enter, exit,
            // pop-enter and pop-exit animations and records the change on the back stack.
            if(flag)
            {
                if(old_backstack_fix)
                    transaction.setCustomAnimations(R.anim.fragment_reset_in_anim, R.anim.fragment_reset_out_anim);
                else
                    transaction.setCustomAnimations(R.anim.fragment_pop_in_anim, R.anim.fragment_pop_out_anim);
            } else
            {
                transaction.setCustomAnimations(R.anim.fragment_in_anim, R.anim.fragment_out_anim, R.anim.fragment_pop_in_anim, R.anim.fragment_pop_out_anim);
            }
            transaction.replace(R.id.fragmentLayoutMain, fragment);
            // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every entry. It is
            // queued before the commit, so executePendingTransactions runs the pop and then the
            // replace immediately.
            if(!flag)
                transaction.addToBackStack(null);
            else
                manager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.commit();
            manager.executePendingTransactions();
        }
        catch(ClassNotFoundException e)
        {
            throw new SyncIOException(e.getLocalizedMessage());
        }
        catch(IllegalAccessException e)
        {
            throw new SyncIOException(e.getLocalizedMessage());
        }
        catch(InstantiationException e)
        {
            throw new SyncIOException(e.getLocalizedMessage());
        }
        catch(IllegalStateException e)
        {
            throw new SyncIOException(e.getLocalizedMessage());
        }
        // Reached only when no exception was thrown, so the stored name always matches a fragment
        // that was committed.
        this.fragmentClassName = fragmentClassName;
    }

    public final void showFragmentDefault(String className, boolean old_backstack_fix, FragmentActivity activity)
        throws SyncIOException
    {
        // Passes old_backstack_fix as flag and true as the last argument. Passing true resets the
        // stack with the reset animations; passing false pushes normally.
        showFragment(className, null, old_backstack_fix, activity, true);
    }
}
