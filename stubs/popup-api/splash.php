{
  "about": "Stand-in for the popup API's splash.php, served as a file by python3 -m http.server",
  "splashes": [
    {
      "button": "Get premium",
      "fragment": "http://cookbook-site.example/premium",
      "image": "http://127.0.0.1:8000/banner.png",
      "message": "Unlock every recipe with the full version",
      "translate": 0,
      "type": "premium",
      "unlimited": "true"
    }
  ],
  "showAds": false
}
