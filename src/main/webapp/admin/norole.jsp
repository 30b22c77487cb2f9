<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>No permission</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>No permission</h1>
<p>Your account does not hold the role this page needs.</p>
</body></html>
