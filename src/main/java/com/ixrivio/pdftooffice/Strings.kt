/*
 * Turns the English phrases written across the interface into display text. T looks each phrase up
 * in the Arabic table only while L.arabic is true, falls back to the English key when no entry
 * exists, then fills any placeholders. filesPhrase builds a count phrase in whichever language
 * L.arabic selects. Both read L.arabic on every call, so text follows a language switch the next
 * time it is drawn, and neither keeps state of its own.
 */
package com.ixrivio.pdftooffice

import java.util.Locale

// The whole interface is plain English in code; this table translates it to Arabic at
// draw time when the user picks Arabic. English always shows if a phrase is missing.
private val arabicTable: Map<String, String> = mapOf(
    "PDF to Office" to "PDF to Office",
    "PDFs into Word, PowerPoint, Excel and InDesign. Arabic and English, on your phone." to
        "ملفات PDF إلى Word و PowerPoint و Excel و InDesign، بالعربية والإنجليزية، على هاتفك.",
    "Choose PDF files" to "اختر ملفات PDF",
    "PDF or Illustrator (.ai)" to "PDF أو Illustrator (‎.ai)",
    "Clear" to "مسح",
    "Remove" to "إزالة",
    "Formats" to "الصيغ",
    "Word" to "Word",
    "PowerPoint" to "PowerPoint",
    "Excel" to "Excel",
    "InDesign" to "InDesign",
    "with a Links folder" to "مع مجلد Links",
    "Options" to "الخيارات",
    "Editable text" to "نص قابل للتعديل",
    "Real text boxes. Off: flat page pictures." to "مربعات نص حقيقية. عند الإيقاف: صور ثابتة للصفحات.",
    "Layout" to "التخطيط",
    "Exact" to "مطابق",
    "every line in place" to "كل سطر في مكانه",
    "Flowing" to "متدفق",
    "rewraps as you edit" to "يلتف عند التعديل",
    "Pictures and drawings" to "الصور والرسومات",
    "The page's artwork behind the text. Off: text only." to "رسومات الصفحة خلف النص. عند الإيقاف: النص فقط.",
    "Editable shapes" to "أشكال قابلة للتعديل",
    "Drawings as real shapes you can select and recolour. Word keeps busy pages as one picture." to
        "الرسوم كأشكال حقيقية يمكن تحديدها وتلوينها. يحتفظ Word بالصفحات المزدحمة كصورة واحدة.",
    "Presets" to "الإعدادات الجاهزة",
    "settings that worked, one tap away" to "إعدادات نجحت معك، بلمسة واحدة",
    "Ready to work" to "جاهز للعمل",
    "real shapes in groups, real tables" to "أشكال حقيقية في مجموعات وجداول حقيقية",
    "Looks identical" to "مطابق في الشكل",
    "text over a picture of the artwork" to "نص فوق صورة للرسومات",
    "Flowing text" to "نص متدفق",
    "paragraphs rewrap as you type" to "الفقرات تلتف أثناء الكتابة",
    "Text only" to "النص فقط",
    "no pictures" to "بلا صور",
    "your preset" to "إعداداتك",
    "Name these settings" to "سمِّ هذه الإعدادات",
    "Save" to "حفظ",
    "Type a name for these settings first." to "اكتب اسمًا لهذه الإعدادات أولًا.",
    "Saved as “%s”." to "حُفظت باسم «%s».",
    "Group drawings" to "تجميع الرسومات",
    "Each panel, card and logo moves as one in PowerPoint. Off: every shape on its own." to
        "كل لوحة وبطاقة وشعار يتحرك كقطعة واحدة في PowerPoint. عند الإيقاف: كل شكل بمفرده.",
    "Real tables" to "جداول حقيقية",
    "Tables become real Word, PowerPoint, Excel and InDesign tables. Off: drawn as on the page, every cell's text editable." to
        "تصبح الجداول جداول حقيقية في Word و PowerPoint و Excel و InDesign. عند الإيقاف: تبقى مرسومة كما في الصفحة ونص كل خلية قابل للتعديل.",
    "Fonts and styles" to "الخطوط والأنماط",
    "Every format" to "كل الصيغ",
    "Stand-in fonts" to "خطوط بديلة",
    "look the same anywhere" to "تبدو كما هي في كل مكان",
    "Original fonts" to "الخطوط الأصلية",
    "exact once installed" to "مطابقة بعد تثبيتها",
    "Paragraph styles" to "أنماط الفقرات",
    "Headings and body text get named styles: change one, all follow (Word and InDesign)." to
        "العناوين والنص الأساسي بأنماط مسمّاة: غيّر واحدًا فتتغير كلها (Word و InDesign).",
    "Read scanned pages" to "قراءة الصفحات الممسوحة",
    "Text in pictures of pages, Arabic and English." to "النص في صور الصفحات، بالعربية والإنجليزية.",
    "Quality" to "الجودة",
    "Fast" to "سريعة",
    "Standard" to "عادية",
    "Sharp" to "عالية",
    "Save to" to "الحفظ في",
    "Choose a folder" to "اختر مجلدًا",
    "Change" to "تغيير",
    "Downloads" to "التنزيلات",
    "Back to Downloads" to "العودة إلى التنزيلات",
    "Convert" to "تحويل",
    "Stop" to "إيقاف",
    "Stopping…" to "جارٍ الإيقاف…",
    "Converting %s…" to "جارٍ تحويل %s…",
    "Done" to "تم",
    "Open" to "فتح",
    "Share" to "مشاركة",
    "Choose at least one format." to "اختر صيغة واحدة على الأقل.",
    "Choose where to save first." to "اختر مكان الحفظ أولًا.",
    "Saved in %s" to "تم الحفظ في %s",
    "Could not convert %s." to "تعذّر تحويل %s.",
    "Stopped." to "تم الإيقاف.",
    "No app on this phone opens this file." to "لا يوجد تطبيق على هذا الهاتف يفتح هذا الملف.",
    "Language" to "اللغة",
    "About" to "حول التطبيق",
    "Runs on your phone. Nothing is sent anywhere." to "يعمل على هاتفك. لا يُرسل أي شيء إلى أي مكان.",
    "Version %s" to "الإصدار %s",
    "Microsoft, Word, PowerPoint and Excel are trademarks of Microsoft Corporation; Adobe, InDesign and Illustrator are trademarks of Adobe Inc. Example Studio is not affiliated with or endorsed by either." to
        "Microsoft وWord وPowerPoint وExcel علامات تجارية لشركة Microsoft؛ وAdobe وInDesign وIllustrator علامات تجارية لشركة Adobe. لا ترتبط Example Studio بأيٍّ منهما ولا تحظى بتأييدهما.",
    "Getting ready…" to "جارٍ التجهيز…",
    "Results" to "النتائج",
    "Word, PowerPoint and Excel" to "Word و PowerPoint و Excel",
    "Text always lands in editable frames, vectors keep their Bézier handles and images go in at full resolution." to
        "يوضع النص دائمًا في إطارات قابلة للتعديل، وتحتفظ الرسوم بنقاط تحكّمها، وتُدرج الصور بدقتها الكاملة.",
    "View" to "عرض",
    "Clear list" to "مسح القائمة",
    "Getting the pages ready…" to "جارٍ تجهيز الصفحات…",
    "Page %d of %d" to "الصفحة %d من %d",
    "Could not show this file." to "تعذّر عرض هذا الملف."
)

/**
 * The English phrase is both the lookup key and the fallback, so callers must pass the exact table
 * key, including the ellipsis and curly quotes; a key off by one character silently shows English.
 * Placeholders are filled after translation, so each Arabic entry must keep the same %s and %d
 * specifiers in the same order as its English key.
 */
fun T(english: String, vararg args: Any?): String {
    // The Elvis operator binds to the map lookup: with Arabic on, a missing phrase yields english,
    // and with Arabic off the table is never consulted.
    val base = if (L.arabic) arabicTable[english] ?: english else english
    // Formatting is skipped when no arguments are passed, so a phrase with a literal percent sign
    // then shows unchanged. Locale.US keeps %d output as ASCII digits whatever the device locale,
    // e.g. T("Page %d of %d", 3, 12) gives "الصفحة 3 من 12" in Arabic. Fewer arguments than
    // specifiers makes format throw.
    return if (args.isEmpty()) base else base.format(Locale.US, *args)
}

// Grammatical Arabic count phrase. English: "1 file" / "n files".
fun filesPhrase(n: Int): String {
    // English uses the singular only for exactly one; zero and negative counts take the plural,
    // e.g. 0 gives "0 files".
    if (!L.arabic) return if (n == 1) "1 file" else "$n files"
    // Arabic picks one of four forms by range: its own words for one and two, the plural after 3
    // through 10, and the accusative singular otherwise, e.g. 25 gives "25 ملفًا".
    return when {
        // One and two are said by the word alone, with no numeral.
        n == 1 -> "ملف واحد"
        n == 2 -> "ملفان"
        // The range is inclusive at both ends, so 10 still takes the plural while 11 falls through
        // to the else branch, as do 0 and negative counts.
        n in 3..10 -> "$n ملفات"
        else -> "$n ملفًا"
    }
}
