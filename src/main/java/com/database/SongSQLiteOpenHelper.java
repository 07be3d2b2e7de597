/*
 * Owns the SQLite table of songs: each row holds a title, a max score, a high score, a paid flag,
 * a bonus and a file name. SQLiteOpenHelper calls onCreate when the database file is new and
 * onUpgrade when its stored version is below the version passed to the constructor. Both paths end
 * in addFirstUpdate, so a new database and an upgraded one gain the same eighteen rows, and a new
 * one holds forty rows in all. Every statement is built by concatenating tableName into fixed SQL
 * text.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongSQLiteOpenHelper extends SQLiteOpenHelper{
	
	/**
	 * Spliced into every statement unquoted, so it must stay a plain SQL identifier; renaming it
	 * leaves existing databases holding their rows under the old name.
	 */
	public static final String tableName = "songDb";
	public static final int VERSION = 2;

	/**
	 * The version argument, not VERSION, is what the framework compares with the stored version to
	 * choose between onCreate and onUpgrade.
	 */
	public SongSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs only on the first open of a new file, so the table is created with the filename column
	 * already present and the ALTER in onUpgrade is never needed on this path.
	 */
	public void onCreate(SQLiteDatabase db){
		// SQLite treats VARCHAR(50) as text without enforcing the length and BIT as a numeric
		// column, so longer titles are stored whole.
		db.execSQL("CREATE TABLE "+tableName+"(title VARCHAR(50),maxScore INT,highScore INT,paid BIT, bonus INT, filename varchar(50))");
		// The first ten rows set paid to 1; every row here starts with highScore and bonus at 0
		// and with filename equal to title.
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Exodus', 0, 0, 1, 0, 'Exodus')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Cristina', 1906, 0, 1, 0, 'Cristina')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Amazing Grace (short)', 284, 0, 1, 0, 'Amazing Grace (short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Jesus bleibet meine Freude (short)', 552, 0, 1, 0, 'Jesus bleibet meine Freude (short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('La Pastorale - J. F. F. Burgmuller', 692, 0, 1, 0, 'La Pastorale - J. F. F. Burgmuller')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Les Graces - Anonymous', 456, 0, 1, 0, 'Les Graces - Anonymous')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Montagues and Capulets (short)', 596, 0, 1, 0, 'Montagues and Capulets (short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Pictures at an Exhibition (Promenade) - M. Mussorgsky', 1338, 0, 1, 0, 'Pictures at an Exhibition (Promenade) - M. Mussorgsky')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Romance de Amor (short)', 126, 0, 1, 0, 'Romance de Amor (short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('The Nutcracker (short)', 972, 0, 1, 0, 'The Nutcracker (short)')");
		// From here on paid is 0, giving twelve such rows among the twenty-two inserted directly.
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Canon in D (short)', 1386, 0, 0, 0, 'Canon in D (short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Aria in D-Moll - J. S. Bach', 194, 0, 0, 0, 'Aria in D-Moll - J. S. Bach')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Kiss the rain(short)', 1260, 0, 0, 0, 'Kiss the rain(short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Ladoiska - R. Kruetzer', 586, 0, 0, 0, 'Ladoiska - R. Kruetzer')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Menuet', 816, 0, 0, 0, 'Menuet')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Secret Garden', 736, 0, 0, 0, 'Secret Garden')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Tambourin - J. P. Rameau', 1122, 0, 0, 0, 'Tambourin - J. P. Rameau')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('The Star-Spangled Banner', 1056, 0, 0, 0, 'The Star-Spangled Banner')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Vivaldi Spring (short)', 196, 0, 0, 0, 'Vivaldi Spring (short)')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Waltz in A-Flat - J. Brahms', 1436, 0, 0, 0, 'Waltz in A-Flat - J. Brahms')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Waltz in H-Moll - F. F. Chopin', 3206, 0, 0, 0, 'Waltz in H-Moll - F. F. Chopin')");
		db.execSQL("INSERT INTO "+tableName+"(title, maxScore, highScore, paid, bonus, filename) VALUES('Yankee Doodle (short)', 1340, 0, 0, 0, 'Yankee Doodle (short)')");
		// Called last, so the shared rows come after the twenty-two above in insertion order.
		addFirstUpdate(db);
	}
	
	/**
	 * Example: a file stored at version 1 and opened with version 2 gives oldVersion 1, so the
	 * guard passes and the column, the copied names and the eighteen rows are added.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		if(oldVersion >= 1){
			// Rows that existed before this statement get NULL in the new column.
			db.execSQL("alter table "+tableName+" add column filename varchar(50)");
			// Copies each existing title into filename, matching the rows onCreate writes; it runs
			// before addFirstUpdate so the new rows keep their own file names.
			db.execSQL("update "+tableName+" set filename = title");
			addFirstUpdate(db);
		}
	}
	
	/**
	 * Inserts eighteen rows with paid, highScore and bonus at 0 and no duplicate check, so each
	 * call adds another eighteen; the column list names filename first and title last, and each
	 * VALUES tuple follows that order.
	 */
	public void addFirstUpdate(SQLiteDatabase db){
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('fenghanqing', 4382, 0, 0, 0, '风含情')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('jianxiaoqing', 4402, 0, 0, 0, 'jianxiaoqing')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('yishengheqiu', 8142, 0, 0, 0, '一生何求')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('dongbeiren', 3186, 0, 0, 0, '东北人')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('youyitianchangdijiu', 1716, 0, 0, 0, '友谊天长地久')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('zhixiangyishenggennizou', 7684, 0, 0, 0, '只想一生跟你走')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('xiaochenggushi', 5144, 0, 0, 0, '小城故事')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('caihongmeimei', 4038, 0, 0, 0, '彩虹妹妹')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('chunjianghuayueye', 2152, 0, 0, 0, '春江花月夜')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('yuemenglongniaomenglong', 1926, 0, 0, 0, '月朦胧鸟朦胧')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('liangzhu', 2770, 0, 0, 0, '梁祝')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('ganlanshu', 8244, 0, 0, 0, '橄榄树')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('gechangxuguo', 16552, 0, 0, 0, '歌唱祖国')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('julian', 7428, 0, 0, 0, '眷恋')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('dengnidengdaowoxintong', 3356, 0, 0, 0, '等你等到我心疼')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('hongdou', 7534, 0, 0, 0, '红豆')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('xiexienideai', 2110, 0, 0, 0, '谢谢你的爱')");
		db.execSQL("INSERT INTO "+tableName+"(filename, maxScore, highScore, paid, bonus, title) VALUES('gulangyuzhibo', 3976, 0, 0, 0, '鼓浪屿之波')");
	}
}
