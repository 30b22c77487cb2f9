<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Profile</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Profile</h1>
<p>User name: <c:out value="${cur_loginuser.userName}"/>, full name: <c:out value="${cur_loginuser.trueName}"/></p>
<h2>Change password</h2>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="chpassself">
<p>Old password: <input type="password" name="oldpass"></p>
<p>New password (6 or more characters): <input type="password" name="passWord"></p>
<p><button type="submit">Change</button></p>
</form>
</body></html>
