/*
 * Turns requests for user data into SQL text on user_data_general and runs it through
 * UserDataStorageHelper, using Gson to convert between caller JSON and UserData rows. One path
 * queries by exact column values, as setUserData does to find an existing row before saving. The
 * other path takes a map, or JSON, of column to accepted values: alternatives within a column are
 * joined with OR and columns with AND. That path and delete always add a user_id condition for the
 * current user from UserManager, using an empty string when there is none. Failures are caught and
 * reported as null, an empty JSON result or false rather than thrown.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.data.general;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserDataManager {
	/**
	 * When every argument is null there is no where clause, so the query returns all rows of all
	 * users.
	 */
	private static String composeQuerySql(String userId, String k1, String k2, String k3, String k4, String k5, String type, String value){
		StringBuilder sql = new StringBuilder();
		sql.append("select * from user_data_general");
		
		String whereClause = composeWhereClauseViaColumnValues(userId, k1, k2, k3, k4, k5, type, value);
		
		if(whereClause != null && !whereClause.trim().equals("")){
			sql.append(" where ").append(whereClause);
		}
		
		return sql.toString();
	}
	
	// values are embedded as SQL string literals, so single quotes are doubled
	private static String composeWhereClauseViaColumnValues(String userId, String k1, String k2, String k3, String k4, String k5, String type, String value){
		// A null argument skips its column, but an empty string still adds a condition such as
		// k1=''. For example k1 "it's" and type "note" give "k1='it''s' and type='note'". The
		// user_id condition is added only when userId is non-null.
		StringBuilder sql = new StringBuilder();
		
		if(k1 != null){
			// An " and " is added only once a condition is already present, so the clause never
			// starts with one.
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("k1='").append(k1.replace("'", "''")).append("'");
		}
		
		if(k2 != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("k2='").append(k2.replace("'", "''")).append("'");
		}
		
		if(k3 != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("k3='").append(k3.replace("'", "''")).append("'");
		}
		
		if(k4 != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("k4='").append(k4.replace("'", "''")).append("'");
		}
		
		if(k5 != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("k5='").append(k5.replace("'", "''")).append("'");
		}
		
		if(type != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("type='").append(type.replace("'", "''")).append("'");
		}
		
		if(value != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("value='").append(value.replace("'", "''")).append("'");
		}
		
		if(userId != null){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("user_id='").append(userId.replace("'", "''")).append("'");
		}
		
		return sql.toString();
	}
	
	/**
	 * Each non-empty fragment is wrapped in parentheses so that ORs inside one column stay
	 * grouped. For example "k1='a' or k1='b'" and "user_id='u1'" give "(k1='a' or k1='b') and
	 * (user_id='u1')".
	 */
	private static String composeWhereClauseViaColumnSqls(String userIdSql, String k1Sql, String k2Sql, String k3Sql, String k4Sql, String k5Sql, String typeSql, String valueSql){
		StringBuilder sql = new StringBuilder();
		
		if(k1Sql != null && !k1Sql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(k1Sql).append(")");
		}
		
		if(k2Sql != null && !k2Sql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(k2Sql).append(")");
		}
		
		if(k3Sql != null && !k3Sql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(k3Sql).append(")");
		}
		
		if(k4Sql != null && !k4Sql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(k4Sql).append(")");
		}
		
		if(k5Sql != null && !k5Sql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(k5Sql).append(")");
		}
		
		if(typeSql != null && !typeSql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(typeSql).append(")");
		}
		
		if(valueSql != null && !valueSql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(valueSql).append(")");
		}
		
		if(userIdSql != null && !userIdSql.equals("")){
			if(sql.toString().trim().length() > 0){
				sql.append(" and ");
			}
			sql.append("(").append(userIdSql).append(")");
		}
		
		return sql.toString();
	}
	
	/**
	 * composeQuerySql never returns an empty string, so the helper is always called. The result is
	 * null only when an exception is caught.
	 */
	public static List<UserData> getUserData(Context context, String userId, String k1, String k2, String k3, String k4, String k5, String type, String value) {
		List<UserData> userDataCollection = null;
		
		try{
			String sql = composeQuerySql(userId, k1, k2, k3, k4, k5, type, value);
			
			if(sql != null && !sql.equals("")){
				userDataCollection = UserDataStorageHelper.getUserData(context, sql);
			}
		} catch(Exception e){
			e.printStackTrace();
			userDataCollection = null;
		}
		
		return userDataCollection;
	}
	
	/**
	 * Joins one equality per non-null element with OR; "k1" with {"a", null, "b"} gives "k1='a' or
	 * k1='b'". A null or empty array gives null. An array of only nulls gives "", which
	 * composeWhereClauseViaColumnSqls then skips.
	 */
	private static String composeColumnSql(String columnName, String[] columnValuesArray){
		String result = null;
		if(columnValuesArray != null && columnValuesArray.length > 0){
			StringBuilder sql = new StringBuilder();
			
			boolean isFirst = true;
			for(int i = 0; i < columnValuesArray.length; i++){
				String value = columnValuesArray[i];
				if(value != null){
					if(isFirst == true){
						isFirst = false;
					} else{
						sql.append(" or ");
					}
					sql.append(columnName).append("='").append(value.replace("'", "''")).append("'");
				}
			}
			
			result = sql.toString();
		}
		
		return result;
	}
	
	/**
	 * Expects a JSON object mapping column names to string arrays, such as
	 * {"k1":["a","b"],"type":["note"]}. Malformed JSON makes Gson throw, which the public callers
	 * catch. Null or empty text gives null.
	 */
	private static String composeQuerySql(Context context, String argsInJson){
		String result = null;
		
		if(argsInJson != null && !argsInJson.equals("")){
			Gson gson = new Gson();
			Map<String, String[]> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String[]>>(){}.getType());
			
			result = composeQuerySql(context, argsMap);
		}
		
		return result;
	}
	
	/**
	 * Only k1 to k5, type and value are read from the map; a user_id entry is ignored because the
	 * current user is always used. A map holding only other keys still yields a query for all of
	 * the current user's rows.
	 */
	private static String composeQuerySql(Context context, Map<String, String[]> columnAndValues){
		String result = null;
		
		if (columnAndValues != null && columnAndValues.size() > 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("select * from user_data_general");
			
			String[] k1Array = columnAndValues.get("k1");
			String[] k2Array = columnAndValues.get("k2");
			String[] k3Array = columnAndValues.get("k3");
			String[] k4Array = columnAndValues.get("k4");
			String[] k5Array = columnAndValues.get("k5");
			String[] typeArray = columnAndValues.get("type");
			String[] valueArray = columnAndValues.get("value");
			
			String k1Sql = composeColumnSql("k1", k1Array);
			String k2Sql = composeColumnSql("k2", k2Array);
			String k3Sql = composeColumnSql("k3", k3Array);
			String k4Sql = composeColumnSql("k4", k4Array);
			String k5Sql = composeColumnSql("k5", k5Array);
			String typeSql = composeColumnSql("type", typeArray);
			String valueSql = null;
			if (valueArray != null && valueArray.length > 0) {
				valueSql = composeColumnSql("value", valueArray);
			}
			
			// 对应当前用户
			 UserInfo user = UserManager.getInstance(context).getCurUser(context);
			 // With no current user, the condition becomes user_id='' and matches rows saved
			 // without a user.
			 String userId = (user != null && user.userId != null)? user.userId: "";
			String userIdSql = composeColumnSql("user_id", new String[]{userId});
			
			String whereClause = composeWhereClauseViaColumnSqls(userIdSql, k1Sql, k2Sql, k3Sql, k4Sql, k5Sql, typeSql, valueSql);
			if (whereClause != null && !whereClause.trim().equals("")) {
				sql.append(" where ").append(whereClause);
			}
			
			result = sql.toString();
		} 

		return result;
	}
	
	/**
	 * Returns the matching rows as a JSON array text joined by ", ", and "[]" when nothing
	 * matches. A null or empty map returns null.
	 */
	public static String getUserData(Context context, Map<String, String[]> argsMap){
		String result = null;
		
		if(argsMap != null && argsMap.size() > 0){
			StringBuilder ret = new StringBuilder();
			ret.append("[");
			try{
				String sql = composeQuerySql(context, argsMap);
										
				if(sql != null && !sql.equals("")){
					List<UserData> userDataCollection = UserDataStorageHelper.getUserData(context, sql);
					
					if(userDataCollection != null && userDataCollection.size() > 0){
						
						boolean isFirst = true;
						for(UserData userData: userDataCollection){
							if(userData != null){
								if(isFirst){
									isFirst = false;
								} else{
									ret.append(", ");
								}
								
								Gson gson = new Gson();
								String json = gson.toJson(userData);
								if(json != null && !json.equals("")){
									ret.append(json);
								}
							}
						}
						
					}
				}
			} catch(Exception e){
				e.printStackTrace();
				// Restarting the builder drops rows already written, so a failure gives "[]"
				// rather than a cut-off array.
				ret = new StringBuilder();
				ret.append("[");
			}
			ret.append("]");
			
			result = ret.toString();
		}
		
		return result;
	}
	
	/**
	 * Unlike the map variant, this always returns text. Null or empty input gives "[]" because
	 * composeQuerySql returns null and no query runs.
	 */
	public static String getUserData(Context context, String argsInJson){
		StringBuilder ret = new StringBuilder();
		ret.append("[");
		
		try{
			String sql = composeQuerySql(context, argsInJson);
									
			if(sql != null && !sql.equals("")){
				List<UserData> userDataCollection = UserDataStorageHelper.getUserData(context, sql);
				
				if(userDataCollection != null && userDataCollection.size() > 0){
					
					boolean isFirst = true;
					for(UserData userData: userDataCollection){
						if(userData != null){
							if(isFirst){
								isFirst = false;
							} else{
								ret.append(", ");
							}
							
							Gson gson = new Gson();
							String json = gson.toJson(userData);
							if(json != null && !json.equals("")){
								ret.append(json);
							}
						}
					}
					
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			ret = new StringBuilder();
			ret.append("[");
		}
		ret.append("]");
		
		return ret.toString();
	}
	
	/**
	 * Takes an object of names to column maps, such as {"notes":{"type":["note"]}}, and returns
	 * {"notes":"[...]"}. Each name's array is encoded as a JSON string, so callers must parse it
	 * twice. Null or empty input gives null.
	 */
	public static String getBatchUserData(Context context, String argsInJson){
		String result = null;
		
		if(argsInJson != null && !argsInJson.equals("")){
			StringBuilder ret = new StringBuilder();
			ret.append("{");
			
			try{
				Gson gson = new Gson();
				Map<String, Map<String, String[]>> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, Map<String, String[]>>>(){}.getType());
				
				if(argsMap != null && argsMap.size() > 0){
					boolean isFirst = true;
					Set<String> keySet = argsMap.keySet();
					Iterator<String> iter = keySet.iterator();
					while(iter.hasNext()){
						String key = iter.next();
						Map<String, String[]> columnAndValues = argsMap.get(key);
						
						String data = getUserData(context, columnAndValues);
						
						// A name whose column map is null or empty makes getUserData return null,
						// reported here as an empty array.
						if(data == null){
							data = "[]";
						}
						
						if(isFirst){
							isFirst = false;
						} else{
							ret.append(", ");
						}
						
						gson = new Gson();
						String dataInJson = gson.toJson(data);
						// The key is written between quotes as given, without JSON escaping.
						ret.append("\"").append(key).append("\":").append(dataInJson);
					}
				}
			} catch(Exception e){
				e.printStackTrace();
				// Any failure discards all entries and the result is "{}".
				ret = new StringBuilder();
				ret.append("{");
			}
			
			ret.append("}");
			
			result = ret.toString();
		}
		
		return result;
	}
	
	/**
	 * Parses a JSON array of UserData and saves each row under the current user. It stops at the
	 * first failed save and returns false; rows saved before it stay saved. Null or empty text
	 * returns true with nothing done, while an empty or null array returns false.
	 */
	public static boolean setUserData(Context context, String argsInJson){
		boolean result = true;
		
		if(argsInJson != null && !argsInJson.equals("")){
			try{
				Gson gson = new Gson();
				UserData[] userDataArray = gson.fromJson(argsInJson, UserData[].class);
				
				if(userDataArray != null && userDataArray.length > 0){
					UserInfo user = UserManager.getInstance(context).getCurUser(context);
					String userId = (user != null && user.userId != null)? user.userId: "";
					
					for(UserData userDataToSave: userDataArray){
						if(userDataToSave != null){
							// setUserId also recomputes id, so any id in the JSON is replaced by
							// the derived key.
							userDataToSave.setUserId(userId);
							
							// The lookup also matches value. A stored row with the same keys but a
							// different value is not found, so the item keeps its own createTime:
							// the one from the JSON, or construction time if absent.
							List<UserData> originalUserDataCollection = getUserData(context, userId, userDataToSave.getK1(), userDataToSave.getK2(), userDataToSave.getK3(), userDataToSave.getK4(), userDataToSave.getK5(), userDataToSave.getType(), userDataToSave.getValue());
							if(originalUserDataCollection != null && originalUserDataCollection.size() > 0){
								for(UserData originalUserData: originalUserDataCollection){
									if(originalUserData != null){
										// Keeping the stored creation time and moving updateTime
										// to now makes a save of an existing row count as an
										// update; only the first non-null match is used.
										userDataToSave.setCreateTime(originalUserData.getCreateTime());
										userDataToSave.setUpdateTime((new Date()).getTime());
										
										break;
									}
								}
							}
							
							boolean saveResult = UserDataStorageHelper.saveUserData(context, userDataToSave);
							if(saveResult == false){
								result = false;
								break;
							}
						}
					}
				} else{
					result = false;
				}
			} catch(Exception e){
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Expects a JSON object of column to a single string. Empty strings count as absent here,
	 * unlike the query path where "" matches ''. A current-user condition is always added, so
	 * {"x":"y"} deletes every row of the current user. An empty object gives null and nothing is
	 * deleted.
	 */
	private static String composeDeleteSql(Context context, String userDataToDeleteInJson){
		String result = null;
		
		if(userDataToDeleteInJson != null && !userDataToDeleteInJson.equals("")){
			Gson gson = new Gson();
			Map<String, String> columnAndValue = gson.fromJson(userDataToDeleteInJson, new TypeToken<HashMap<String, String>>(){}.getType());
			
			if(columnAndValue != null && columnAndValue.size() > 0){
				StringBuilder sql = new StringBuilder();
				sql.append("delete from user_data_general");
				
				String k1 = columnAndValue.get("k1");
				String k2 = columnAndValue.get("k2");
				String k3 = columnAndValue.get("k3");
				String k4 = columnAndValue.get("k4");
				String k5 = columnAndValue.get("k5");
				String type = columnAndValue.get("type");
				String value = columnAndValue.get("value");
				
				String k1Sql = composeColumnSql("k1", k1 != null && !k1.equals("")? new String[]{k1}: null);
				String k2Sql = composeColumnSql("k2", k2 != null && !k2.equals("")? new String[]{k2}: null);
				String k3Sql = composeColumnSql("k3", k3 != null && !k3.equals("")? new String[]{k3}: null);
				String k4Sql = composeColumnSql("k4", k4 != null && !k4.equals("")? new String[]{k4}: null);
				String k5Sql = composeColumnSql("k5", k5 != null && !k5.equals("")? new String[]{k5}: null);
				String typeSql = composeColumnSql("type", type != null && !type.equals("")? new String[]{type}: null);
				String valueSql = null;
				if(value != null && !value.equals("")){
					valueSql = composeColumnSql("value", new String[]{value});
				}
				
				UserInfo user = UserManager.getInstance(context).getCurUser(context);
				String userId = (user != null && user.userId != null)? user.userId: "";
				String userIdSql = composeColumnSql("user_id", new String[]{userId});
				
				String whereClause = composeWhereClauseViaColumnSqls(userIdSql, k1Sql, k2Sql, k3Sql, k4Sql, k5Sql, typeSql, valueSql);
				
				if(whereClause != null && !whereClause.trim().equals("")){
					sql.append(" where ").append(whereClause);
				}
				
				result = sql.toString();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true without deleting when the input is null or empty or the JSON object has no
	 * entries. Otherwise it returns the helper's result, or false on an exception such as
	 * malformed JSON.
	 */
	public static boolean deleteUserData(Context context, String userDataToDeleteInJson){
		boolean result = true;
		
		if(userDataToDeleteInJson != null && !userDataToDeleteInJson.equals("")){
			try{
				String sql = composeDeleteSql(context, userDataToDeleteInJson);
				if(sql != null && !sql.equals("")){
					result = UserDataStorageHelper.deleteUserData(context, sql);
				}
			} catch(Exception e){
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
}
