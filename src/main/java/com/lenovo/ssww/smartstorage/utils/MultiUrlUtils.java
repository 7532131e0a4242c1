/*
 * Turns fixed English folder keywords and storage paths into display text for the current app
 * language, and picks a per-language help-page query suffix, license document address and
 * click-index array. Every method asks MultiLanguagesUtils in the same order: simplified Chinese,
 * traditional Chinese, Japanese, French, German, Spanish, Italian, Russian, Dutch, Turkish. The
 * first check that returns true wins, and anything else falls to an English or empty result. No
 * state is kept, so each call reads the language afresh and follows any language change made
 * between calls. getFileAttrPath sends paths that start with public to getShowPath, which strips
 * #digits# tags.
 */
package com.lenovo.ssww.smartstorage.utils;

import com.lenovo.ssww.smartstorage.widget.multilanguage.MultiLanguagesUtils;

/**
 * 国际化url处理
 */
public class MultiUrlUtils {
    /**
     * 获取备份文件夹部分
     */
    public static String getBackupDbFileName(String name) {
        // Only the first language check that returns true is used. A name matching none of the
        // seven keys comes back unchanged. A null name comes back as null, because every test
        // calls equals on the literal, never on name.
        if (MultiLanguagesUtils.isSimpleCN()) {
            // Matching is exact and case-sensitive, so "image" or "Images" stays as given.
            // Example: with simplified Chinese active, "Backup" becomes "我的备份" and "Photos" comes
            // back as "Photos".
            if ("Image".equals(name)) {
                name = "图片";
            } else if ("Video".equals(name)) {
                name = "视频";
            } else if ("Music".equals(name)) {
                name = "音乐";
            } else if ("Document".equals(name)) {
                name = "文档";
            } else if ("Other".equals(name)) {
                name = "其他";
            } else if ("Backup".equals(name)) {
                name = "我的备份";
            } else if ("Upload".equals(name)) {
                name = "我的上传";
            }
        } else if (MultiLanguagesUtils.isTraditionalCN()) {
            // Traditional Chinese uses the same seven keys as the branch above. Every language
            // branch repeats this key list, so a new key must be added to each branch and to the
            // English fallback before it is localized everywhere.
            if ("Image".equals(name)) {
                name = "圖片";
            } else if ("Video".equals(name)) {
                name = "視訊";
            } else if ("Music".equals(name)) {
                name = "音樂";
            } else if ("Document".equals(name)) {
                name = "文件";
            } else if ("Other".equals(name)) {
                name = "其他";
            } else if ("Backup".equals(name)) {
                name = "我的備份";
            } else if ("Upload".equals(name)) {
                name = "我的上傳";
            }
        } else if (MultiLanguagesUtils.isJapan()) {
            // Japanese branch, same key order as the others. The Backup and Upload names use a
            // middle dot, and that dot is part of the returned text.
            if ("Image".equals(name)) {
                name = "画像";
            } else if ("Video".equals(name)) {
                name = "動画";
            } else if ("Music".equals(name)) {
                name = "音楽";
            } else if ("Document".equals(name)) {
                name = "ドキュメント";
            } else if ("Other".equals(name)) {
                name = "その他";
            } else if ("Backup".equals(name)) {
                name = "マイ・バックアップ";
            } else if ("Upload".equals(name)) {
                name = "マイ・アップロード";
            }

        } else if (MultiLanguagesUtils.isFrance()) {
            if ("Image".equals(name)) {
                name = "Images";
            } else if ("Video".equals(name)) {
                name = "Vidéos";
            } else if ("Music".equals(name)) {
                name = "Musique";
            } else if ("Document".equals(name)) {
                name = "Documents";
            } else if ("Other".equals(name)) {
                name = "Autres";
            } else if ("Backup".equals(name)) {
                name = "Ma sauvegarde";
            } else if ("Upload".equals(name)) {
                name = "Mon chargement";
            }

        } else if (MultiLanguagesUtils.isGermany()) {
            if ("Image".equals(name)) {
                name = "Bilder";
            } else if ("Video".equals(name)) {
                name = "Videos";
            } else if ("Music".equals(name)) {
                name = "Musik";
            } else if ("Document".equals(name)) {
                name = "Dokumente";
            } else if ("Other".equals(name)) {
                name = "Andere";
            } else if ("Backup".equals(name)) {
                name = "Meine Sicherung";
            } else if ("Upload".equals(name)) {
                name = "Mein Upload";
            }

        } else if (MultiLanguagesUtils.isSpanish()) {
            if ("Image".equals(name)) {
                name = "Imágenes";
            } else if ("Video".equals(name)) {
                name = "Videos";
            } else if ("Music".equals(name)) {
                name = "Música";
            } else if ("Document".equals(name)) {
                name = "Documentos";
            } else if ("Other".equals(name)) {
                name = "Otro";
            } else if ("Backup".equals(name)) {
                name = "Mi copia de seguridad";
            } else if ("Upload".equals(name)) {
                name = "Mi carga";
            }

        } else if (MultiLanguagesUtils.isItaly()) {
            if ("Image".equals(name)) {
                name = "Immagini";
            } else if ("Video".equals(name)) {
                name = "Video";
            } else if ("Music".equals(name)) {
                name = "Musica";
            } else if ("Document".equals(name)) {
                name = "Documenti";
            } else if ("Other".equals(name)) {
                name = "Altro";
            } else if ("Backup".equals(name)) {
                name = "Il mio backup";
            } else if ("Upload".equals(name)) {
                name = "Il mio caricamento";
            }

        } else if (MultiLanguagesUtils.isRussian()) {
            if ("Image".equals(name)) {
                name = "Изображения";
            } else if ("Video".equals(name)) {
                name = "Видео";
            } else if ("Music".equals(name)) {
                name = "Музыка";
            } else if ("Document".equals(name)) {
                name = "Документы";
            } else if ("Other".equals(name)) {
                name = "Другой";
            } else if ("Backup".equals(name)) {
                name = "Мои резервные копии";
            } else if ("Upload".equals(name)) {
                name = "Мои отправки";
            }

        } else if (MultiLanguagesUtils.isDutch()) {
            if ("Image".equals(name)) {
                name = "Afbeeldingen";
            } else if ("Video".equals(name)) {
                name = "Video's";
            } else if ("Music".equals(name)) {
                name = "Muziek";
            } else if ("Document".equals(name)) {
                name = "Documenten";
            } else if ("Other".equals(name)) {
                name = "Andere";
            } else if ("Backup".equals(name)) {
                name = "Mijn back-up";
            } else if ("Upload".equals(name)) {
                name = "Mijn upload";
            }

        } else if (MultiLanguagesUtils.isTurkish()) {
            if ("Image".equals(name)) {
                name = "Görüntüler";
            } else if ("Video".equals(name)) {
                name = "Videolar";
            } else if ("Music".equals(name)) {
                name = "Müzik";
            } else if ("Document".equals(name)) {
                name = "Belgeler";
            } else if ("Other".equals(name)) {
                name = "Diğer";
            } else if ("Backup".equals(name)) {
                name = "Yedeklemelerim";
            } else if ("Upload".equals(name)) {
                name = "Karşıya Yüklemelerim";
            }

        } else {
            // Fallback for English and for any language no check recognizes. "Music" and "Other"
            // map to themselves, so only the other five keys change text here.
            if ("Image".equals(name)) {
                name = "Images";
            } else if ("Video".equals(name)) {
                name = "Videos";
            } else if ("Music".equals(name)) {
                name = "Music";
            } else if ("Document".equals(name)) {
                name = "Documents";
            } else if ("Other".equals(name)) {
                name = "Other";
            } else if ("Backup".equals(name)) {
                name = "My Backup";
            } else if ("Upload".equals(name)) {
                name = "My Upload";
            }
        }
        // Returns the reassigned local; the caller's String is immutable and is not altered.
        return name;
    }

    /**
     * Localizes a storage path for display in up to three steps. It replaces at most one category
     * keyword, renames a leading public segment, and for such public paths strips #digits# tags.
     * showMine gates the Backup and Upload keywords; when it is false those words stay in English.
     * path must be non-null, because contains is called on it.
     */
    public static String getFileAttrPath(boolean showMine, String path) {
        // Each language branch ends in its own return, so nothing runs after this if-else chain.
        if (MultiLanguagesUtils.isSimpleCN()) {
            // contains is a case-sensitive substring test, and replaceFirst changes only the first
            // occurrence. Because this is an else-if chain, a path with several keywords has only
            // the earliest translated, in the order Image, Video, Music, Document, Other, Backup,
            // Upload. Example: Image\Video becomes 图片\Video.
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "图片");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "视频");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "音乐");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "文档");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "其他");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "我的备份");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "我的上传");
            }
            // The public test is a prefix test on the already-localized text. If it passes, the
            // path goes through getShowPath even when the rename below finds no match, for example
            // for publicity\x, which has no public followed by a backslash.
            if (path.startsWith("public")) {
                // The doubled escapes make both the pattern and the replacement contain a single
                // literal backslash, so the segment public\ becomes 共享空间\ with its separator kept.
                // replaceFirst searches the whole string, but the startsWith check above means the
                // first match is normally the prefix.
                path = path.replaceFirst("public\\\\", "共享空间\\\\");
                // Only public paths reach getShowPath. Example: public\#3#Docs has no keyword,
                // becomes 共享空间\#3#Docs, and then 共享空间\Docs.
                return getShowPath(path);
            }
            // Non-public paths keep any #digits# tags, since getShowPath is not applied on this
            // route.
            return path;
        } else if (MultiLanguagesUtils.isTraditionalCN()) {
            // Same flow as the simplified Chinese branch: one keyword replaced, then the public
            // prefix renamed, here with traditional Chinese text.
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "圖片");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "視訊");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "音樂");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "文件");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "其他");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "我的備份");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "我的上傳");
            }
            if (path.startsWith("public")) {
                path = path.replaceFirst("public\\\\", "共用空間\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isJapan()) {
            // Japanese branch; the keyword texts match those returned by getBackupDbFileName for
            // the same language.
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "画像");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "動画");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "音楽");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "ドキュメント");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "その他");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "マイ・バックアップ");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "マイ・アップロード");
            }
            if (path.startsWith("public")) {
                // The public segment is renamed to the Japanese shared-space text, keeping the
                // trailing backslash, before tags are stripped.
                path = path.replaceFirst("public\\\\", "共有スペース\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isFrance()) {
            if (path.contains("Image")) {
                // The replacement "Images" contains the search word "Image", but replaceFirst runs
                // only once, so the result is Images and not a repeated expansion.
                path = path.replaceFirst("Image", "Images");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "Vidéos");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Musique");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Documents");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Autres");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Ma sauvegarde");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Mon chargement");
            }
            if (path.startsWith("public")) {
                // The French prefix text contains an accented letter; it is inserted as-is because
                // the replacement has no dollar signs or backslashes other than the escaped
                // separator.
                path = path.replaceFirst("public\\\\", "Espace partagé\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isGermany()) {
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Bilder");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "Videos");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Musik");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Dokumente");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Andere");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Meine Sicherung");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Mein Upload");
            }
            if (path.startsWith("public")) {
                // The German prefix is several words long; the separator after it is still kept by
                // the escaped backslash.
                path = path.replaceFirst("public\\\\", "Freigegebener Speicherplatz\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isSpanish()) {
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Imágenes");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "Videos");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Música");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Documentos");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Otro");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Mi copia de seguridad");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Mi carga");
            }
            if (path.startsWith("public")) {
                path = path.replaceFirst("public\\\\", "Espacio compartido\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isItaly()) {
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Immagini");
            } else if (path.contains("Video")) {
                // The Italian text for Video is identical, so a Video path keeps its text here. It
                // still ends the else-if chain, so later keywords in the same path are not
                // translated.
                path = path.replaceFirst("Video", "Video");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Musica");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Documenti");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Altro");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Il mio backup");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Il mio caricamento");
            }
            if (path.startsWith("public")) {
                path = path.replaceFirst("public\\\\", "Spazio condiviso\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isRussian()) {
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Изображения");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "Видео");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Музыка");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Документы");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Другой");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Мои резервные копии");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Мои отправки");
            }
            if (path.startsWith("public")) {
                // Russian branch: the public prefix becomes Cyrillic text, and tags are stripped
                // afterwards as in every branch.
                path = path.replaceFirst("public\\\\", "Общее пространство\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isDutch()) {
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Afbeeldingen");
            } else if (path.contains("Video")) {
                // The Dutch replacement contains an apostrophe, which has no special meaning in a
                // regex replacement string.
                path = path.replaceFirst("Video", "Video's");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Muziek");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Documenten");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Andere");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Mijn back-up");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Mijn upload");
            }
            if (path.startsWith("public")) {
                path = path.replaceFirst("public\\\\", "Gedeelde ruimte\\\\");
                return getShowPath(path);
            }
            return path;
        } else if (MultiLanguagesUtils.isTurkish()) {
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Görüntüler");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "Videolar");
            } else if (path.contains("Music")) {
                path = path.replaceFirst("Music", "Müzik");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Belgeler");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Diğer");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "Yedeklemelerim");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "Karşıya Yüklemelerim");
            }
            if (path.startsWith("public")) {
                // Turkish branch; the prefix replacement works like the other languages, then the
                // path is passed to getShowPath.
                path = path.replaceFirst("public\\\\", "Paylaşılan alan\\\\");
                return getShowPath(path);
            }
            return path;
        } else {
            // English fallback for any language the checks above do not match.
            if (path.contains("Image")) {
                path = path.replaceFirst("Image", "Images");
            } else if (path.contains("Video")) {
                path = path.replaceFirst("Video", "Videos");
            } else if (path.contains("Music")) {
                // "Music" and "Other" are replaced with the same text, but a match still ends the
                // chain. So a path holding both Music and Backup keeps Backup in English even when
                // showMine is true.
                path = path.replaceFirst("Music", "Music");
            } else if (path.contains("Document")) {
                path = path.replaceFirst("Document", "Documents");
            } else if (path.contains("Other")) {
                path = path.replaceFirst("Other", "Other");
            } else if (showMine && path.contains("Backup")) {
                path = path.replaceFirst("Backup", "My Backup");
            } else if (showMine && path.contains("Upload")) {
                path = path.replaceFirst("Upload", "My Upload");
            }
            if (path.startsWith("public")) {
                // In the English branch the public prefix keeps its text. The branch still sends
                // public paths through getShowPath so their tags are stripped.
                path = path.replaceFirst("public\\\\", "public\\\\");
                return getShowPath(path);
            }
            return path;
        }
    }


    /**
     * Returns a query-string suffix for a help page address, for example ?lang=de for German.
     * Traditional Chinese uses the code tc, and simplified Chinese uses zh. logSysLang is called
     * before any language check on every call.
     */
    public static String getHelpPageEndUrl() {
        MultiLanguagesUtils.logSysLang();
        if (MultiLanguagesUtils.isSimpleCN()) {
            return "?lang=zh";
        } else if (MultiLanguagesUtils.isTraditionalCN()) {
            return "?lang=tc";
        } else if (MultiLanguagesUtils.isJapan()) {
            return "?lang=ja";
        } else if (MultiLanguagesUtils.isFrance()) {
            return "?lang=fr";
        } else if (MultiLanguagesUtils.isGermany()) {
            return "?lang=de";
        } else if (MultiLanguagesUtils.isSpanish()) {
            return "?lang=es";
        } else if (MultiLanguagesUtils.isItaly()) {
            return "?lang=it";
        } else if (MultiLanguagesUtils.isRussian()) {
            return "?lang=ru";
        } else if (MultiLanguagesUtils.isDutch()) {
            return "?lang=nl";
        } else if (MultiLanguagesUtils.isTurkish()) {
            return "?lang=tr";
        } else {
            // Returns an empty string, not null, so callers can append the result without a check
            // and the address gets no lang parameter.
            return "";
        }
    }

    /**
     * Picks a license-agreement PDF address whose file name ends in a lowercase language-region
     * suffix such as zh-cn, zh-tw or ja-jp. It checks languages in the same order as the other
     * methods and calls logSysLang first.
     */
    public static String getLicenseUrl() {
        MultiLanguagesUtils.logSysLang();
        if (MultiLanguagesUtils.isSimpleCN()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_zh-cn.pdf";
        } else if (MultiLanguagesUtils.isTraditionalCN()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_zh-tw.pdf";
        } else if (MultiLanguagesUtils.isJapan()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_ja-jp.pdf";
        } else if (MultiLanguagesUtils.isFrance()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_fr-fr.pdf";
        } else if (MultiLanguagesUtils.isGermany()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_de-de.pdf";
        } else if (MultiLanguagesUtils.isSpanish()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_es-es.pdf";
        } else if (MultiLanguagesUtils.isItaly()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_it-it.pdf";
        } else if (MultiLanguagesUtils.isRussian()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_ru-ru.pdf";
        } else if (MultiLanguagesUtils.isDutch()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_nl-nl.pdf";
        } else if (MultiLanguagesUtils.isTurkish()) {
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement_tr-tr.pdf";
        } else {
            // The fallback file name has no language suffix, so English and any unrecognized
            // language share one document.
            return "https://download.vendor.example/lla/coe-30002-01_license_agreement.pdf";
        }
    }

    /**
     * 获取登录提示中可点击部分的字符位置
     */
    public static int[] getLoginClickIndex() {
        // Returns one of eleven four-element arrays. A new array is built on each call, so a
        // caller may change it without affecting later calls. In every array the values ascend.
        // Per the method's own doc they are character positions, so they hold only for that
        // language's exact login prompt text.
        if (MultiLanguagesUtils.isSimpleCN()) {
            return new int[]{5, 12, 15, 19};
        } else if (MultiLanguagesUtils.isTraditionalCN()) {
            return new int[]{7, 11, 14, 21};
        } else if (MultiLanguagesUtils.isJapan()) {
            return new int[]{0, 7, 10, 25};
        } else if (MultiLanguagesUtils.isFrance()) {
            return new int[]{24, 42, 48, 95};
        } else if (MultiLanguagesUtils.isGermany()) {
            return new int[]{13, 31, 34, 61};
        } else if (MultiLanguagesUtils.isSpanish()) {
            return new int[]{20, 40, 43, 81};
        } else if (MultiLanguagesUtils.isItaly()) {
            return new int[]{22, 42, 45, 66};
        } else if (MultiLanguagesUtils.isRussian()) {
            return new int[]{19, 37, 40, 62};
        } else if (MultiLanguagesUtils.isDutch()) {
            return new int[]{10, 30, 55, 80};
        } else if (MultiLanguagesUtils.isTurkish()) {
            return new int[]{0, 17, 20, 43};
        } else {
            // Fallback array for English and any unrecognized language.
            return new int[]{29, 46, 49, 74};
        }
    }

    /**
     * 获取隐私提示中可点击部分的字符位置
     */
    public static int[] getPrivacyClickIndex() {
        // Works like getLoginClickIndex, with separate values for the privacy prompt: eleven fresh
        // four-element arrays, each in ascending order, chosen by the first matching language
        // check.
        if (MultiLanguagesUtils.isSimpleCN()) {
            return new int[]{12, 23, 24, 30};
        } else if (MultiLanguagesUtils.isTraditionalCN()) {
            return new int[]{12, 24, 25, 30};
        } else if (MultiLanguagesUtils.isJapan()) {
            return new int[]{10, 24, 25, 36};
        } else if (MultiLanguagesUtils.isFrance()) {
            return new int[]{45, 70, 80, 108};
        } else if (MultiLanguagesUtils.isGermany()) {
            return new int[]{69, 95, 99, 120};
        } else if (MultiLanguagesUtils.isSpanish()) {
            return new int[]{41, 70, 76, 98};
        } else if (MultiLanguagesUtils.isItaly()) {
            return new int[]{69, 90, 98, 130};
        } else if (MultiLanguagesUtils.isRussian()) {
            return new int[]{67, 99, 102, 129};
        } else if (MultiLanguagesUtils.isDutch()) {
            return new int[]{58, 85, 93, 112};
        } else if (MultiLanguagesUtils.isTurkish()) {
            return new int[]{28, 52, 56, 75};
        } else {
            // Fallback array used when no language check matches.
            return new int[]{39, 65, 72, 87};
        }
    }

    /**
     * 清除路径中的#数字#标签
     */
    public static String getShowPath(String path) {
        // Removes every #digits# tag anywhere in the string, not only the first. \d{1,} needs at
        // least one digit, so ## and #x# are kept. Example: a#12#b\#7#c becomes ab\c. The regex is
        // compiled on every call, and a null path throws.
        return path.replaceAll("#(\\d{1,})#", "");
    }
}
