/*
 * Tests picking a product from ProductList, opened from the main screen's product or favourite
 * button while signed in. A pick must finish the list with RESULT_OK and leave the chosen code in
 * _BarCode. A refresh counts as done when the updated toast appears. Picks are made from the grid,
 * from the search drop-down filtered by part of the name, and from the favourites after one
 * product has been added.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest extends AppTest {
    /** Opens the list from the main screen's button, signed in. */
    private static ProductList open(int button) throws Exception {
        MainForm main = start(MainForm.class, null);
        click(main, button);
        // waitForStart yields the intent the button launched, and that intent starts the list.
        return start(ProductList.class, waitForStart(main));
    }

    private static void waitForRefresh(ProductList list) {
        // Polls until the latest toast is the updated message, meaning the server's list has
        // arrived.
        waitFor(() -> list.getString(R.string.productlist_updated).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertPicked(ProductList list, String code) {
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(code, params()._BarCode);
    }

    @Test
    public void gridPickReturnsTheCode() throws Exception {
        logIn("carol", "secret3");
        ProductList list = open(R.id.btnProduct);
        // First run: the default products from the database, then the server's list.
        GridView grid = (GridView) list.findViewById(R.id.gridview);
        // Before the refresh, the grid holds the 3 products from the database.
        assertEquals(3, grid.getAdapter().getCount());
        waitForRefresh(list);
        grid.performItemClick(null, 0, 0);
        assertPicked(list, "13000018");
    }

    @Test
    public void searchPickReturnsTheCode() throws Exception {
        logIn("carol", "secret3");
        ProductList list = open(R.id.btnProduct);
        waitForRefresh(list);
        AutoCompleteTextView search = (AutoCompleteTextView) list.findViewById(R.id.actv);
        search.setText("salt");
        // Filtering runs asynchronously; exactly one product matches the word salt.
        waitFor(() -> search.getAdapter().getCount() == 1);
        // The window has no focus under Robolectric, so the filtered drop-down is shown by hand.
        search.showDropDown();
        // mPopup is AutoCompleteTextView's private popup field; its ListView holds the drop-down
        // rows.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        dropDown.performItemClick(null, 0, 0);
        // A pick from the drop-down writes the product name into the search box.
        assertEquals("Jin salt products", search.getText().toString());
        assertPicked(list, "13000018");
    }

    @Test
    public void favouritesModeListsTheFavourites() throws Exception {
        logIn("carol", "secret3");
        params()._BarCode = "13000001";
        // The favourite is added for the current _BarCode, so the code is set just before.
        OkHttpUtil.WS_AddUserFavorite();
        ProductList list = open(R.id.btnFavorite);
        waitForRefresh(list);
        GridView grid = (GridView) list.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // Cleared so that the pick itself has to write the code back.
        params()._BarCode = "";
        grid.performItemClick(null, 0, 0);
        assertPicked(list, "13000001");
    }
}
