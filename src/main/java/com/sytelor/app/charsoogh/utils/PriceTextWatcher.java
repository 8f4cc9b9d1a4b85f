/*
 * Reformats a price EditText after every edit into thousands-grouped digits and, when a words view
 * is given, spells the same amount in Persian words. afterTextChanged strips the grouping commas
 * and reformats the digits through BigInteger and NumberFormat. It writes the result back while
 * the editing flag blocks the nested callback that the write causes. writeWords then parses the
 * digits as a long, and toPersianWords builds the words three digits at a time with groupWords,
 * reading the fixed word tables below.
 */
package com.sytelor.app.charsoogh.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Groups the digits of a price field in thousands ("1250000" shows as "1,250,000"); callers strip
 * the commas before sending. The five-argument form also writes the amount in Persian words,
 * followed by the currency, into a TextView.
 */
public class PriceTextWatcher implements TextWatcher {

    /**
     * Each word table is indexed by a single digit. ONES uses the units digit, TENS the tens digit
     * and HUNDREDS the hundreds digit, and an empty entry stands for zero. TENS leaves 0 and 1
     * empty because 10 to 19 come from TEENS.
     */
    private static final String[] ONES = {"", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه"};
    /**
     * Indexed by rest - 10, so it covers 10 to 19 only.
     */
    private static final String[] TEENS = {"ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"};
    private static final String[] TENS = {"", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"};
    private static final String[] HUNDREDS = {"", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"};
    /**
     * SCALES[i] follows the i-th group of three digits counted from the right, with its own
     * leading space. Index 0 is empty for the units group.
     */
    private static final String[] SCALES = {"", " هزار", " میلیون", " میلیارد", " تریلیون", " تریلیارد", " کوادریلیون"};

    private final EditText editText;
    private final NumberFormat format;
    private final TextView wordsView;
    private final String currency;
    /**
     * True only while afterTextChanged is writing the grouped text itself.
     */
    private boolean editing = false;

    public PriceTextWatcher(EditText editText, Locale locale, int decimals) {
        this(editText, locale, decimals, null, null);
    }

    /**
     * decimals is the number of fraction digits the format keeps; only whole amounts are typed,
     * and every caller passes 0.
     */
    public PriceTextWatcher(EditText editText, Locale locale, int decimals, TextView wordsView, String currency) {
        this.editText = editText;
        // Grouping works across edits only when the locale writes ASCII digits and groups with
        // commas. The next afterTextChanged call strips only commas and accepts only ASCII digits.
        this.format = NumberFormat.getNumberInstance(locale);
        this.format.setGroupingUsed(true);
        this.format.setMaximumFractionDigits(decimals);
        this.wordsView = wordsView;
        this.currency = currency;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below calls this method again; that nested call is skipped.
        if (editing)
            return;

        // For example, typing 0 after "1,250,000" gives "1,250,0000", which is stripped to
        // "12500000".
        String digits = s.toString().replace(",", "");
        // Anything but plain ASCII digits (empty text, other characters) is left as typed.
        if (!digits.matches("[0-9]+")) {
            // Clears the words view so that words for an earlier amount do not stay under text
            // that is no longer a number.
            writeWords(null);
            return;
        }

        editing = true;
        // BigInteger keeps any number of digits exact, so "12500000" becomes "12,500,000" even
        // past the range of long. Leading zeros vanish here, so "007" becomes "7".
        String grouped = format.format(new BigInteger(digits));
        // When the text is already grouped, the Editable is left untouched.
        if (!grouped.equals(s.toString()))
            s.replace(0, s.length(), grouped);
        // The cursor always goes to the end because the replace changes the length. An edit in the
        // middle of the number therefore also ends with the cursor at the end.
        editText.setSelection(editText.getText().length());
        editing = false;

        // Words are built from the stripped digits, not from the grouped text.
        writeWords(digits);
    }

    private void writeWords(String digits) {
        if (wordsView == null)
            return;
        // Stays empty when digits is null or too large, so the words view always matches the
        // field's current state.
        String words = "";
        try {
            if (digits != null)
                words = toPersianWords(Long.parseLong(digits)) + " " + currency;
        } catch (NumberFormatException ex) {
            // Too large for a long: no words are shown.
        }
        wordsView.setText(words);
    }

    /**
     * For example 1250000 gives "یک میلیون و دویست و پنجاه هزار".
     */
    static String toPersianWords(long number) {
        // Zero needs its own word because the loop below never runs for 0 and would return an
        // empty string.
        if (number == 0)
            return "صفر";

        String result = "";
        // Each pass takes the lowest three digits as a group and moves one scale up. Groups are
        // therefore met from the units upward, and each new part goes in front of what was already
        // built.
        for (int scale = 0; number > 0; scale++, number /= 1000) {
            int group = (int) (number % 1000);
            // A zero group adds nothing, not even its scale word. For 1000005 the groups are 5, 0
            // and 1, so no thousands part appears.
            if (group == 0)
                continue;
            String part = groupWords(group) + SCALES[scale];
            // Parts are joined by the conjunction with the highest scale first. For 1250000 the
            // groups are 0, 250 and 1: the units group is skipped and the thousands part lands
            // after the millions part.
            result = result.length() == 0 ? part : part + " و " + result;
        }
        return result;
    }

    private static String groupWords(int number) {
        // number is 0 to 999. The hundreds digit picks the opening word, which is empty below 100.
        StringBuilder words = new StringBuilder(HUNDREDS[number / 100]);
        int rest = number % 100;
        String restWords;
        // rest splits three ways. 10 to 19 take a TEENS word, and 21 to 99 not ending in 0 join a
        // tens word and a units word. The rest, meaning 0 to 9 and the round tens, take a single
        // word, which is empty for 0.
        if (rest >= 10 && rest < 20)
            restWords = TEENS[rest - 10];
        else if (rest >= 20 && rest % 10 != 0)
            restWords = TENS[rest / 10] + " و " + ONES[rest % 10];
        else
            restWords = rest >= 20 ? TENS[rest / 10] : ONES[rest];

        // The conjunction goes only between two non-empty pieces, so 200 gives the hundreds word
        // alone and 5 gives the units word alone.
        if (restWords.length() > 0) {
            if (words.length() > 0)
                words.append(" و ");
            words.append(restWords);
        }
        return words.toString();
    }
}
