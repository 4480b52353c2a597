/*
 * Validates an activity tree before it is used as a process. It rejects trees that put one
 * container (an agent or tag iterator, or any subclass) anywhere inside another. It also rejects
 * two names that are equal ignoring case among the activities it visits, which are the checked
 * root, its children and the children of any container or graph activity among them. A separate
 * method checks read permission on the process of every RunProcessActivity descendant. A null root
 * passes all checks. The class sets that drive both checks are static, filled once and shared by
 * all instances.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class RootActivityValidator {
    /**
     * Membership is tested with isAssignableFrom, so subclasses of these iterators also count as
     * containers.
     */
    private static Set<Class<? extends Activity>> containerActivities = new HashSet<Class<? extends Activity>>();
    /**
     * Holds the containers plus GraphActivity; only activities of these classes have their
     * children visited for the name check.
     */
    private static Set<Class<? extends Activity>> duplicateNameCheckedActivities = new HashSet<Class<? extends Activity>>();

    private Activity rootActivity;

    static {
        containerActivities.add(EachAgentIteratorActivity.class);
        containerActivities.add(EachTagIteratorActivity.class);

        duplicateNameCheckedActivities.addAll(containerActivities);
        duplicateNameCheckedActivities.add(GraphActivity.class);
    }

    public RootActivityValidator(Activity rootActivity) {
        this.rootActivity = rootActivity;
    }

    /**
     * The nesting check runs first, so a tree with both problems reports only the nesting error.
     */
    public void assertValid() throws TranslatableException {
        assertNoNestedContainers();
        assertNoDuplicateNames();
    }

    public void assertPermissionToSubprocessesForNewProcess() {
        if (rootActivity != null) {
            List<Activity> runProcessActivities = rootActivity.getDescendantsWithClass(RunProcessActivity.class);
            for (Activity activity : runProcessActivities) {
                RunProcessActivity runProcessActivity = (RunProcessActivity) activity;
                // assertRead is called on each subprocess in turn, so the first unreadable one
                // stops the loop with its failure.
                runProcessActivity.getProcess().assertRead();
            }
        }
    }

    private void assertNoNestedContainers() throws TranslatableException {
        if (hasNestedContainers()) {
            throw new TranslatableException("You cannot nest containers.");
        }
    }

    private void assertNoDuplicateNames() throws TranslatableException {
        Set<String> duplicateNames = getDuplicateNames();

        if (!duplicateNames.isEmpty()) {
            // Names are joined with a comma and no space, for example {"a","b"} gives "a,b"; the
            // order follows HashSet iteration and is not fixed.
            StringBuilder names = new StringBuilder();

            boolean first = true;
            for (String str : duplicateNames) {
                if (first) {
                    first = false;
                } else {
                    names.append(",");
                }
                names.append(str);
            }
            throw new TranslatableException("Process contains duplicate names: %s. Name uniqueness is case insensitive.",
                names.toString());
        }
    }

    /**
     * The traversal is iterative and depth first over an explicit stack, so deep trees do not grow
     * the call stack.
     */
    private Set<String> getDuplicateNames() {
        Set<String> lowercaseNames = new HashSet<String>();
        Set<String> result = new HashSet<String>();

        Stack<Activity> stack = new Stack<Activity>();

        if (rootActivity != null) {
            // When the root is not one of the checked classes, nothing is pushed and the result
            // stays empty.
            if (isDuplicateNameCheckedActivityClass(rootActivity.getClass())) {
                String lowerCaseName = rootActivity.getName().toLowerCase();
                // Blank names are skipped. Names are lowercased but not trimmed, so "Step " and
                // "step" do not clash. A second add of the same lowercased name returns false and
                // records it.
                if (!lowerCaseName.trim().equals("") && !lowercaseNames.add(lowerCaseName)) {
                    result.add(lowerCaseName);
                }

                for (Activity child : rootActivity.getChildren()) {
                    stack.push(child);
                }
            }
            // Every popped activity has its name compared, but only checked classes have their
            // children pushed. For example, a GraphActivity root with children "Deploy" and
            // "deploy" reports "deploy".
            while (!stack.isEmpty()) {
                Activity cur = stack.pop();
                String lowerCaseName = cur.getName().toLowerCase();

                if (!lowerCaseName.trim().equals("") && !lowercaseNames.add(lowerCaseName)) {
                    result.add(lowerCaseName);
                }

                if (isDuplicateNameCheckedActivityClass(cur.getClass())) {
                    for (Activity child : cur.getChildren()) {
                        stack.push(child);
                    }
                }
            }
        }

        return result;
    }

    private boolean hasNestedContainers() {
        return rootActivity != null ?
            hasNestedContainers(rootActivity, false) : false;
    }

    /**
     * The flag becomes true once the current activity or any ancestor is a container. For example,
     * an EachAgentIteratorActivity under an EachTagIteratorActivity returns true when the child is
     * first seen.
     */
    private boolean hasNestedContainers(Activity currActivity, boolean parentHierarchyContainsIterator) {
        boolean foundNestedContainers = false;

        parentHierarchyContainsIterator = parentHierarchyContainsIterator ||
            isContainerClass(currActivity.getClass());

        List<Activity> children = currActivity.getChildren();
        for (Activity child : children) {
            if (parentHierarchyContainsIterator && isContainerClass(child.getClass())) {
                return true;
            }
            // A true result from one child is kept by the OR while the loop goes on through the
            // remaining children.
            foundNestedContainers = hasNestedContainers(child, parentHierarchyContainsIterator) || foundNestedContainers;
        }
        return foundNestedContainers;
    }

    private boolean isContainerClass(Class<? extends Activity> clazz) {
        for (Class<? extends Activity> conClass : containerActivities) {
            if (conClass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDuplicateNameCheckedActivityClass(Class<? extends Activity> clazz) {
        for (Class<? extends Activity> checkedClass : duplicateNameCheckedActivities) {
            if (checkedClass.isAssignableFrom(clazz)) {
                return true;
            }
        }

        return false;
    }
}
