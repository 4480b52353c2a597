package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.i18n.TranslateUtil;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * Creates a diff such that the interpretting code can merge the lines back into a single file with lines in order. 
 * <p>
 * To create the JSONObject:
 * <ul>
 * <li> The first object is a "meta" JSONObject that has a "type" field that indicates what analysis is supposed to be done on the data using the diff.</li>
 * <li> The second object is a field called "data" that further describes the data that is filled the corresponding field, the "type" field. That is to say,
 * if the type is "file", the data field will be more lines of JSON that correspond in particular to that step. <b>See below</b>
 * </ul>
 * </p>
 * <b>Format for line object:</b>
 * <ul>
 * <li>type: "DELETE", "INSERT", "CHANGE", or "EQUAL":
 *  <ul>
 *  <li> DELETE indicates a deleted line</li>
 *  <li> INSERT indicates an inserted line</li>
 *  <li> CHANGE indicates a "replaced" line</li>
 *  <li> EQUAL indicates a line that should be in the final file (no change)</li>
 *  </ul>
 * <li>original: the corresponding line of text from the original string, or a blank string is type is INSERT.
 * <li>change: the corresponding line of text from the edited string, or a blank string is type is DELETE.
 * <li>originalLineNumber: an integer that represents the line number in the original file, or -1 if there is none
 * <li>changeLineNumber: an integer that represents the line number in the change file, or -1 if there is none
 * </ul>
 */
public class OrderedLineDiffGenerator implements DiffGenerator {

    /**
     * This many unchanged lines are shown before and after each edit as context.
     */
    private static final int AMT_UNCHANGED_LINES_AROUND_EDIT = 2;
    private byte[] originalBytes;
    private byte[] changedBytes;

    /**
     * bytes1 is side A ("original", originalLineNumber) and bytes2 is side B ("change",
     * changeLineNumber).
     */
    public OrderedLineDiffGenerator(byte[] bytes1, byte[] bytes2) {
        this.originalBytes = bytes1;
        this.changedBytes = bytes2;
    }

    @Override
    public JSONObject generateDiff() throws DiffGenerationException {
        try {
            RawText rawTextA = new RawText(originalBytes);
            RawText rawTextB = new RawText(changedBytes);
            EditList editList = new EditList();
            // Output line numbers are RawText indexes, so the first line is 0.
            editList.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, rawTextA, rawTextB));

            JSONArray data = new JSONArray();
            Edit previousEdit = null;
            // Each edit first adds the previous edit's trailing context, then its own leading
            // context, then its own lines. This keeps entries in line order. EMPTY edits add
            // nothing but still become previousEdit.
            for (Edit edit : editList) {
                addUnchangedLinesAfterPreviousEdit(edit, previousEdit, rawTextA, data);
                addUnchangedLinesBeforeEdit(edit, previousEdit, rawTextA, data);
                
                switch (edit.getType()) {
                case INSERT:
                    addInsertedLinesToDiffArray(rawTextB, edit, data);
                    break;
                case DELETE:
                    addDeletedLinesToDiffArray(rawTextA, edit, data);
                    break;
                case REPLACE:
                    addReplacedLinesToDiffArray(rawTextA, rawTextB, edit, data);
                    break;
                case EMPTY:
                    // Do nothing
                    break;
                }
                previousEdit = edit;
            }
            // Identical inputs give no edits. previousEdit then stays null, and data holds no
            // lines, only a possible truncation marker.
            addUnchangedLinesAfterLastEdit(previousEdit, rawTextA, data);
            
            JSONObject returnObj = new JSONObject();
            returnObj.put("data", data);
            returnObj.put("type", "file");
            return returnObj;
        }
        catch (Exception e) {
            // Every failure becomes DiffGenerationException, so a CompositeDiffGenerator can fall
            // back to its next generator.
            throw new DiffGenerationException(e.getMessage(), e);
        }
    }

    private void addInsertedLinesToDiffArray(RawText rawTextB, Edit edit, JSONArray data) throws JSONException {
        final int beginB = edit.getBeginB();
        final int endB = edit.getEndB();
        for (int b = beginB; b < endB; b++) {
            String line = rawTextB.getString(b);
            addDiffToUnifiedDiffJSON("INSERT", "", line, data, -1, b);
        }
    }

    private void addDeletedLinesToDiffArray(RawText rawTextA, Edit edit, JSONArray data) throws JSONException {
        final int beginA = edit.getBeginA();
        final int endA = edit.getEndA();
        for (int a = beginA; a < endA; a++) {
            String line = rawTextA.getString(a);
            addDiffToUnifiedDiffJSON("DELETE", line, "", data, a, -1);
        }
    }

    private void addReplacedLinesToDiffArray(RawText rawTextA, RawText rawTextB, Edit edit, JSONArray data) throws JSONException {
        final int beginA = edit.getBeginA();
        final int endA = edit.getEndA();
        final int beginB = edit.getBeginB();
        final int endB = edit.getEndB();
        // Lines are paired by position over the longer side. For example, A lines 4-6 against B
        // lines 4-5 give three CHANGE entries, and the last has change "" and changeLineNumber -1.
        final int range = Math.max(endA - beginA, endB - beginB);
        for (int i = 0; i < range; i++) {
            int locLineA = beginA + i;
            int locLineB = beginB + i;
            
            String lineA = null;
            String lineB = null;
            if (locLineA < endA) {
                lineA = rawTextA.getString(locLineA);
            }
            if (locLineB < endB) {
                lineB = rawTextB.getString(locLineB);
            }
            if (lineA != null && lineB != null) {
                addDiffToUnifiedDiffJSON("CHANGE", lineA, lineB, data, locLineA, locLineB);
            }
            else if (lineA != null) {
                addDiffToUnifiedDiffJSON("CHANGE", lineA, "", data, locLineA, -1);
            }
            else if (lineB != null) {
                addDiffToUnifiedDiffJSON("CHANGE", "", lineB, data, -1, locLineB);
            }
        }
    }

    /**
     * Adds unchanged lines after the last edit to the JSON data.
     *
     * @param lastEdit The last changed Edit
     * @param rawTextA The raw full text from the original file
     * @param data The JSON array to add the lines to
     *
     * @throws JSONException
     */
    private void addUnchangedLinesAfterLastEdit(Edit lastEdit, RawText rawTextA, JSONArray data) throws JSONException {
        // Begins at Integer.MAX_VALUE, so Math.min picks the context boundary and the spacer test
        // always sees a gap. For example, with 10 lines and the last edit ending at A=5, lines 5
        // and 6 are added, and since 7 < 10 a spacer follows.
        Edit placeholderEdit = new Edit(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        addUnchangedLinesAfterPreviousEdit(placeholderEdit, lastEdit, rawTextA, data);
        // An unparsable property value falls back to the default. An input exactly byteLimit bytes
        // long is taken as cut off at the limit, and a limit of 0 or less disables the marker.
        long byteLimit = Long.getLong("server.compare.filesize.limit", 500000L);
        if (byteLimit > 0L && (originalBytes.length == byteLimit || changedBytes.length == byteLimit)) {
            JSONObject truncateObj = new JSONObject();
            truncateObj.put("truncated", true);
            String byteUnit = "KB";
            // Integer division applies: 500000 shows as "500 KB", 1500 as "1 KB" and 800 as "800
            // B".
            if(byteLimit < 1000) {
                byteUnit = "B";
            } else {
                byteLimit = byteLimit / 1000;
            }
            truncateObj.put("message", TranslateUtil.i18n("Only the first %s %s of each file has been shown.", byteLimit, byteUnit));
            data.put(truncateObj);
        }
    }

    /**
     * Adds unchanged lines following the previous Edit, up to the start of the
     * current Edit, and a spacer entry if lines are skipped between them.
     *
     * @param currentEdit The current Edit being processed
     * @param previousEdit The previous Edit that was processed
     * @param rawTextA The raw full text from the original file
     * @param data The JSON array to add the lines to
     *
     * @throws JSONException
     */
    private void addUnchangedLinesAfterPreviousEdit(Edit currentEdit, Edit previousEdit, RawText rawTextA, JSONArray data)
            throws JSONException {
        if (previousEdit == null) {
            return;
        }
        // Lines between edits are equal on both sides, so B numbers run from
        // previousEdit.getEndB() at the same offset.
        int previousEditEnd = previousEdit.getEndA();
        int lineAddBoundary = previousEditEnd + AMT_UNCHANGED_LINES_AROUND_EDIT;
        int lineIndexEnd = Math.min(currentEdit.getBeginA(), lineAddBoundary);
        // The size check stops trailing context at the end of file A.
        for (int i = previousEditEnd; i < lineIndexEnd && i < rawTextA.size(); i++) {
            String line = rawTextA.getString(i);
            int offset = i - previousEditEnd; // The distance of the processed line from the end of the previous edit
            int bLineNum = previousEdit.getEndB() + offset;
            addEqualLineToUnifiedDiff(line, data, i, bLineNum);
        }

        // A spacer is added only when lines stay hidden between the two contexts. For example, if
        // the previous edit ends at A=5 and the current one begins at A=12, lines 5-6 and 10-11
        // are shown and 7-9 are hidden.
        int startOfLinesShownForCurrentEdit = currentEdit.getBeginA() - AMT_UNCHANGED_LINES_AROUND_EDIT;
        int endOfLinesAddedForPreviousEdit = previousEditEnd + AMT_UNCHANGED_LINES_AROUND_EDIT;
        if (lineAddBoundary < startOfLinesShownForCurrentEdit 
         && endOfLinesAddedForPreviousEdit < rawTextA.size()) {
            data.put(new JSONObject()
                .put("space", true));
        }
    }

    /**
     * Adds unchanged lines before the given Edit, skipping lines already
     * shown after the previous Edit.
     *
     * @param currentEdit The current Edit being processed
     * @param previousEdit The previous Edit that was processed
     * @param rawTextA The raw full text from the original file
     * @param data The JSON array to add the lines to
     *
     * @throws JSONException
     */
    private void addUnchangedLinesBeforeEdit(Edit currentEdit, Edit previousEdit, RawText rawTextA, JSONArray data)
            throws JSONException {
        int beginA = currentEdit.getBeginA();
        int previousEndA;
        // Without a previous edit, MIN_VALUE lets every leading line through.
        if (previousEdit == null) {
            previousEndA = Integer.MIN_VALUE;
        }
        else {
            previousEndA = previousEdit.getEndA() + AMT_UNCHANGED_LINES_AROUND_EDIT;
        }
        // Takes up to 2 lines before the edit, clamped at line 0.
        int lineIndex = Math.max(0, beginA - AMT_UNCHANGED_LINES_AROUND_EDIT);
        for (int i = lineIndex; i < beginA; i++) {
            // Skips lines already added as the previous edit's trailing context, so no line
            // appears twice.
            if (i >= previousEndA) {
                String line = rawTextA.getString(i);
                int offset = beginA - i; // The distance of the processed line from the start of the current edit
                // For example, if an edit begins at A=10 and B=12, line A=8 is 2 lines before it,
                // so its B number is 10.
                int bLineNumber = currentEdit.getBeginB() - offset;
                addEqualLineToUnifiedDiff(line, data, i, bLineNumber);
            }
        }
    }

    private void addEqualLineToUnifiedDiff(String line, JSONArray data, int originalLineNum, int changeLineNum) throws JSONException {
        addDiffToUnifiedDiffJSON("EQUAL", line, line, data, originalLineNum, changeLineNum);
    }

    /**
     * Every entry carries all five keys. A missing side holds "" and line number -1.
     */
    private void addDiffToUnifiedDiffJSON(String type, String original, String change, JSONArray data,
            int originalLineNum, int changeLineNum) throws JSONException {
        JSONObject diff = new JSONObject();
        diff.put("type", type);
        diff.put("original", original);
        diff.put("change", change);
        diff.put("originalLineNumber", originalLineNum);
        diff.put("changeLineNumber", changeLineNum);
        data.put(diff);
    }

}
