/*
 * Builds a selectable tree of categories, PDFs and single pages that can be sent by email, and
 * keeps the user's choice when the view is built again. onCreateView inflates the layout, takes
 * any saved selection from the arguments through setData and then calls setup. setup clears the
 * selection and rebuilds the tree from the database through getTreeAdapter, the recursive
 * addObjectsToTree and getPages. Database reads are wrapped in waitForTurn and the matching close
 * call on the one DatabaseManager. Nodes that match an entry of savedSelected go back into the
 * shared selected set, and saveToBundle writes that set out again.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.helpers.PDFTreeAdapter;
import de.ixvolio.pdf2app.helpers.PDFTreeAdapter.TreeFile;
import de.ixvolio.pdf2app.helpers.ThumbnailsGalleryGenerator;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.pdf2app.models.Magazine;
import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.wintech.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeViewList;

public class EmailListFragment extends Fragment {

    /**
     * Bundle key under which the selected TreeFile list is written and read back.
     */
    public static final String SELECTED = "selected";
    /**
     * The same set instance is handed to PDFTreeAdapter and returned by getPDFs, so setup clears
     * it rather than replacing it.
     */
    public final Set<PDFTreeAdapter.TreeFile> selected = new HashSet<PDFTreeAdapter.TreeFile>();
    Context context;
    /**
     * Splits a path into its directory and its file name; see getThumbnailName.
     */
    private Pattern pattern;
    private PDFTreeAdapter simpleAdapter;
    private View view;
    private InMemoryTreeStateManager<PDFTreeAdapter.TreeFile> manager;
    private boolean newCollapsible;
    private TreeViewList treeView;
    private Button showEmail;
    private DatabaseManager dbManager;
    /**
     * Entries still waiting to be matched; selectIfNeeded removes each one it finds, so any that
     * are left no longer match a node in the tree.
     */
    private ArrayList<PDFTreeAdapter.TreeFile> savedSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Compiled here, before onCreateView, so setup's guard on dbManager and pattern passes.
        pattern = Pattern.compile("^(.*?)/([^/.]+)\\.(.*)$");
        dbManager = new DatabaseManager(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();

        view = inflater.inflate(R.layout.email_listview, container, false);

        // Hides the soft keyboard when the layer is touched; returning false lets the event go on
        // to the views below.
        view.findViewById(R.id.touchLayer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    InputMethodManager imm = (InputMethodManager) EmailListFragment.this.getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        treeView = (TreeViewList) view.findViewById(R.id.tree);
        showEmail = (Button) view.findViewById(R.id.showEmail);
        // The button is only wired up in portrait; the hosting activity must be an EmailView or
        // the cast fails.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showEmail.setVisibility(View.VISIBLE);
            showEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((EmailView) getActivity()).showEmail();
                }
            });
        }

        // setData must run before setup so that savedSelected is in place while the nodes are
        // added.
        setData(getArguments());
        setup(getActivity());

        return view;
    }

    /**
     * Type 1 marks a category and type 2 a PDF, as addObjectsToTree calls it; parent is left
     * unset.
     */
    private PDFTreeAdapter.TreeFile getFileInfo(Category cat, int type) {
        PDFTreeAdapter.TreeFile info = new PDFTreeAdapter.TreeFile();
        info.name = cat.getName();
        info.path = cat.getPath();
        info.id = cat.getId();
        info.thumbnail = getThumbnailName(cat.getPath());
        info.type = type;

        return info;
    }

    /**
     * The lazy first group backtracks until the name after the last slash holds no dot, e.g.
     * "docs/mag/issue.pdf" gives "docs/mag/thumbs/issue.png"; a path without a match is returned
     * unchanged.
     */
    private String getThumbnailName(String fileName) {
        String thumbnailName = fileName;

        Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            thumbnailName = matcher.group(1) + "/thumbs/" + matcher.group(2) + ".png";
        }

        return thumbnailName;
    }

    private void getPages(Category pdf, TreeBuilder<PDFTreeAdapter.TreeFile> treeBuilder, int level) {

        String path = pdf.getPath();
        // Drops the last four characters, then appends ".pdf1", e.g. "x/a.pdf" becomes "x/a.pdf1"
        // for the gallery lookup.
        path = path.substring(0, path.length() - 4);

        File gallery = ThumbnailsGalleryGenerator.getGallery(path + ".pdf1");

        if (gallery.isDirectory()) {
            {
                PDFTreeAdapter.TreeFile info;

                dbManager.waitForTurn();
                ArrayList<PageInfo> pages = dbManager.getPagesDbAdapter().getPages(pdf.getId());
                dbManager.closePageDbAdapter();

                for (PageInfo page : pages) {

                    // Only pages that are email enabled and need no login become type 5 leaves;
                    // page number and PDF id together let selectIfNeeded find them again.
                    if (page.isEmailEnabled() && !page.requiresLoginToView()) {
                        info = new PDFTreeAdapter.TreeFile();
                        info.type = 5;
                        info.id = page.getPageNum();

                        info.name = page.getName() != null ? page.getName() : getString(R.string.page) + " " + page.getPageNum();

                        info.parent = pdf.getId();
                        info.path = pdf.getPath();
                        info.thumbnail = gallery.getPath() + "/" + page.getPageNum() + ".jpg";

                        selectIfNeeded(info);

                        treeBuilder.sequentiallyAddNextNode(info, level);
                    }
                }
            }
        }
    }

    /**
     * Returns one more than the deepest category or PDF level visited, pages not counted; a
     * top-level category (level 0) holding a PDF (level 1) returns 2. A PDF that is skipped still
     * counts.
     */
    private int addObjectsToTree(Category cat, TreeBuilder<PDFTreeAdapter.TreeFile> treeBuilder, int level) {
        int old = level + 1;
        PDFTreeAdapter.TreeFile info = null;
        // The node is added before its subcategories and then its PDFs, so TreeBuilder gets nodes
        // in depth-first order with each child one level below its parent.
        if (!cat.isPdf()) {

            info = getFileInfo(cat, 1);

            treeBuilder.sequentiallyAddNextNode(info, level);

            dbManager.waitForTurn();
            ArrayList<Category> cats = dbManager.getCategoriesDbAdapter().getCategories(cat);
            dbManager.closeCategoriesDbAdapter();

            for (Category child : cats) {
                int tmp = addObjectsToTree(child, treeBuilder, level + 1);
                if (tmp > old) {
                    old = tmp;
                }
            }

            dbManager.waitForTurn();
            cats = dbManager.getPDFsDbAdapter().getPDFs(cat.getPath());
            dbManager.closePDFsDbAdapter();

            for (Category child : cats) {
                int tmp = addObjectsToTree(child, treeBuilder, level + 1);
                if (tmp > old) {
                    old = tmp;
                }
            }
        } else {

            dbManager.waitForTurn();
            Magazine magazine = dbManager.getPDFsDbAdapter().get(cat.getId());
            dbManager.closePDFsDbAdapter();

            // A PDF that is not found or not email enabled is left out together with its pages;
            // info stays null and selectIfNeeded ignores it.
            if (magazine != null && magazine.isEmailEnabled()) {
                info = getFileInfo(cat, 2);

                treeBuilder.sequentiallyAddNextNode(info, level);

                getPages(cat, treeBuilder, level + 1);
            }
        }
        selectIfNeeded(info);
        return old;
    }

    /**
     * Matches on id and parent rather than on object equality; it stops right after removing the
     * match, so the list is not iterated again after it changes.
     */
    private void selectIfNeeded(TreeFile info) {
        if (savedSelected != null && info != null) {
            for (PDFTreeAdapter.TreeFile file : savedSelected) {

                if (info.id == file.id && info.parent == file.parent) {
                    selected.add(info);
                    savedSelected.remove(file);
                    break;
                }
            }
        }
    }

    /**
     * Creates a new state manager on each call and hands the largest depth from addObjectsToTree
     * to the adapter.
     */
    private PDFTreeAdapter getTreeAdapter(Activity activity) {

        PDFTreeAdapter tree = null;
        int levels = 0;

        File baseDir = new File(GlobalConfig.getBaseDirectory());
        manager = new InMemoryTreeStateManager<>();

        // Returns null when the base directory does not exist; the manager then stays empty.
        if (baseDir.exists()) {
            TreeBuilder<PDFTreeAdapter.TreeFile> treeBuilder;
            treeBuilder = new TreeBuilder<>(manager);

            dbManager.waitForTurn();
            Category baseCat = dbManager.getCategoriesDbAdapter().getBaseCategory();
            ArrayList<Category> cats = dbManager.getCategoriesDbAdapter().getCategories(baseCat);
            dbManager.closeCategoriesDbAdapter();

            for (Category cat : cats) {
                levels = Math.max(levels, addObjectsToTree(cat, treeBuilder, 0));
            }

            // When the base category has no subcategories, the PDFs stored directly under its path
            // are listed at level 0 instead.
            if (cats == null || cats.size() == 0) {

                dbManager.waitForTurn();
                cats = dbManager.getPDFsDbAdapter().getPDFs(baseCat.getPath());

                for (Category cat : cats) {
                    levels = Math.max(levels, addObjectsToTree(cat, treeBuilder, 0));
                }

                dbManager.closePDFsDbAdapter();
            }

            tree = new PDFTreeAdapter(activity, selected, manager, levels);
        }

        return tree;
    }

    /**
     * Returns the live set, so callers see later changes to the selection.
     */
    public Set<PDFTreeAdapter.TreeFile> getPDFs() {
        return selected;
    }

    public void setup(Activity activity) {

        // Passes only after onCreate has set both fields.
        if (dbManager != null && pattern != null) {

            selected.clear();
            if (dbManager == null) {
                dbManager = new DatabaseManager(activity.getApplicationContext());
            }
            if (pattern == null) {
                pattern = Pattern.compile("^(.*?)/([^/.]+)\\.(.*)$");
            }
            simpleAdapter = getTreeAdapter(activity);
            newCollapsible = true;
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(newCollapsible);
            registerForContextMenu(treeView);

            // Collapsing from the root and then opening the direct children of each selected node
            // that has any keeps selected entries in view.
            manager.collapseChildren(null);
            if (selected != null) {
                for (TreeFile info : selected) {
                    List<TreeFile> children = manager.getChildren(info);
                    if (children != null && children.size() > 0) {
                        manager.expandDirectChildren(info);
                    }
                }
            }
        }
    }

    /**
     * Copies the selection into the bundle and keeps the copy for the next setup, so setup selects
     * the entries again when the view is created anew without new data.
     */
    public Bundle saveToBundle(Bundle outState) {

        if (selected != null) {
            Iterator<TreeFile> it = selected.iterator();
            ArrayList<TreeFile> selectedList = new ArrayList<TreeFile>();

            while (it.hasNext()) {
                TreeFile file = it.next();

                selectedList.add(file);
            }
            outState.putParcelableArrayList(SELECTED, selectedList);
            // A separate copy, so that selectIfNeeded removing matched entries does not change the
            // list placed in outState.
            savedSelected = new ArrayList<TreeFile>(selectedList);
            return outState;
        } else {
            return outState;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same selection handling as saveToBundle, run when the system saves the fragment's
        // state.
        super.onSaveInstanceState(outState);

        saveToBundle(outState);
    }

    /**
     * A null bundle keeps the current savedSelected; a bundle without the key sets it to null.
     */
    public void setData(Bundle bundle) {
        if (bundle != null) {
            savedSelected = bundle.getParcelableArrayList(SELECTED);

        }
    }

}
